/*
 * Shows or hides a menu view around a slide animation. UP makes the menu visible when the
 * animation starts, so it is seen while coming in; DOWN hides it only when the animation ends, so
 * it stays seen while leaving.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.view.View;
import android.view.animation.Animation;

public class MenuAnimationListener implements Animation.AnimationListener {

    private View menu;
    private Direction direction;

    public MenuAnimationListener(View menu, Direction direction) {
        this.direction = direction;
        this.menu = menu;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (direction.equals(Direction.UP)) menu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (direction.equals(Direction.DOWN)) menu.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public enum Direction { UP, DOWN }
}
