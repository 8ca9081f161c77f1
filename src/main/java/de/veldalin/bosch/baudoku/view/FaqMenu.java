/*
 * Builds FAQ answer pages as HTML strings and opens them in a content activity. A tapped help
 * item's tag selects an id, the subclass's getHtml turns it into a page, and the page travels
 * under the "html_code" extra. The helpers wrap text in elements whose classes match the style
 * block from getHead.
 */
package de.veldalin.bosch.baudoku.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;

public abstract  class FaqMenu extends DefaultSherlockFragmentActivity
{		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}
	
	@Override
	public String getActivityTitle()
    {
	    return getString(R.string.help_section);
    }
	
	public void onHelpItemClicked(View view)
	{
		Intent i = new Intent(this, getFaqContetClass());
		// The view's tag must be a String holding a whole number, or the cast or parseInt throws.
		String html = getHtml(Integer.parseInt((String) view.getTag()));
		i.putExtra("html_code", html);
		startActivity(i);
	}
	
	/**
	 * The text is inserted unescaped, so any HTML in it is kept as markup.
	 */
	protected String makeRegularParagraph(String paragraph){
		return "<p class=\"regular\">"+paragraph+"</p>";
	}

	protected String makeListParagraph(String paragraph){
		return "<p class=\"list\">"+paragraph+"</p>";
	}
	
	protected String makeTitle(String title){
		return "<h3 class=\"title\">"+title+"</h3>";
	}
	
	protected String makeQuestion(String question){
		return "<p class=\"question\">"+question+"</p>";
	}
	
	protected String getHead(){
		return "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">"+ 
			   " <html> <head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> "+ 
			   "<meta http-equiv=\"Content-Style-Type\" content= \"text/css\"> "+ 
			   "<title></title> "+ 
			   "<style type=\"text/css\">"+ 
			   "h3.title {padding-top : 0px;} "+ 
			   "p.question {margin: 20.0px 0.0px 18.0px 0.0px; font-weight:bold;} "+ 
			   "p.regular {font: 15.0px Helvetica;} "+ 
			   "ul {padding-left : 20px; list-style-position:outside; font: 15.0px Helvetica;} "+ 
			   "p.list {padding-bottom:5.0px; padding-top:0.0px; margin:0.0px;} "+ 
			   "body {margin-left:auto; margin-right:auto; width:90%;} "+ 
			   "</style> "+ 
			   "</head>";
	}
	
	protected String openBody(){
		return "<body>";
	}
	
	protected String closeBody(){
		return "</body>";
	}
	
	/**
	 * "Intro•a• b" becomes a regular paragraph "Intro" plus a list of "a" and "b". "•a•b" has no
	 * intro, so both parts become list items. Only the intro part is left untrimmed.
	 */
	protected String parseAnswer(String answer){
		String res = "";
		String[] sections;
				
		boolean noText = false;
		// This removes the literal two-character sequence "/n", not newline characters.
		answer=answer.replaceAll("/n", "");
		answer=answer.trim();
		if (answer.startsWith("\u2022")){
			answer=answer.replaceFirst("\u2022", "");
			noText = true;
		}
			
		sections = answer.split("\u2022"); 
		
		int startPos = 0;
		// An empty answer still splits into one empty section and yields an empty regular
		// paragraph. An answer of only bullets can split into no sections at all.
		if(!noText && sections.length > 0){
			res = res.concat(makeRegularParagraph(sections[0]));
			startPos = 1;
		}
		
		if (sections.length>startPos){
			res = res.concat("<ul>");
			for(int i=startPos; i<sections.length; i++){
				res = res.concat("<li>");
				sections[i] = sections[i].trim();
				res = res.concat(makeListParagraph(sections[i])).concat("</li>");
			}
			res = res.concat("</ul>");
		}
		
		return res;
	}
	
	/**
	 * Same behaviour as in the content activity: the subclass's link is opened with ACTION_VIEW.
	 */
	public void onPlayVideoClicked(View view)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getVideoLink())));
	}
	
	/**
	 * Returns the activity class that receives the HTML in onHelpItemClicked.
	 */
	protected abstract Class<?> getFaqContetClass();
	
	/**
	 * Gets the id parsed from the clicked view's tag and returns the complete page.
	 */
	protected abstract String getHtml(int itemId);
	
	protected abstract String getVideoLink();
}
