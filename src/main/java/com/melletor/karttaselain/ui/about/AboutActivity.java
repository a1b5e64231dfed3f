/*
 * Shows the about screen. It fills the version label from the installed package's version name and
 * adjusted version code, and makes the three link text views respond to taps on their links.
 */
package com.melletor.karttaselain.ui.about;

import ui.themed.ThemedActivity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.melletor.karttaselain.R;

public class AboutActivity extends ThemedActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.activity_about);
		TextView tvVersion = (TextView)findViewById(R.id.version);			
		
		
		// Both values come from this app's own package info. If the lookup fails, the label keeps
		// its layout text and only a warning is logged.
		try 
		{
			// The shown build number is the version code without its fixed 2000000 offset.
			tvVersion.setText(getString(R.string.version) + " " + getPackageManager().getPackageInfo(getPackageName(),0).versionName + " (" + (getPackageManager().getPackageInfo(getPackageName(),0).versionCode - 2000000) + ")");
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.w("AboutActivity","Package name not found.");
		}			
		
		
		((TextView)findViewById(R.id.about_3rdparty_link)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)findViewById(R.id.about_osp_link)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)findViewById(R.id.about_google_play_services_link)).setMovementMethod(LinkMovementMethod.getInstance());
	}
		
}
