package de.veldalin.bosch.baudoku.constructiondocuments;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;
import de.veldalin.bosch.baudoku.constructiondocuments.model.adapter.CategoryAdapter;
import de.veldalin.bosch.baudoku.constructiondocuments.util.DbHelper;

import java.util.ArrayList;

/**
 * Lets the user pick a category from the enabled categories of the table passed as extra "table"
 * ("Category" or "ReportCategory"). The optional extra "categories" holds the current choice.
 * Done returns RESULT_OK with the chosen ids under "categories"; back returns RESULT_CANCELED.
 */
public class CategoriesScreen extends DefaultSherlockFragmentActivity
{
	private SQLiteDatabase db;

	private CategoryAdapter adapter;

	/**
	 * Rewritten in place by the adapter on each click.
	 */
	private ArrayList<Integer> categories;

	@Override
	public int getLayoutId()
	{
		return R.layout.construction_documents_categories_screen;
	}

	@Override
	public String getActivityTitle()
	{
		return getString(R.string.category);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(Boolean.FALSE);

		if (savedInstanceState != null && savedInstanceState.containsKey("categories"))
		{
			categories = savedInstanceState.getIntegerArrayList("categories");
		}
		else
		{
			categories = getIntent().getIntegerArrayListExtra("categories");
		}
		if (categories == null)
		{
			categories = new ArrayList<Integer>();
		}

		db = new DbHelper(this).getReadableDatabase();
		adapter = new CategoryAdapter(this, DbHelper.getEnabledCategories(db, getIntent().getStringExtra("table")),
				categories);
		((ListView)findViewById(R.id.categories_list)).setAdapter(adapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putIntegerArrayList("categories", categories);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.done_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.done_menu_item)
		{
			Intent data = new Intent();
			data.putIntegerArrayListExtra("categories", categories);
			setResult(RESULT_OK, data);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		adapter.changeCursor(null);
		db.close();
	}
}
