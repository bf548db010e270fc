/*
 * Application-wide state that any activity reaches by casting getApplication(): a flag, two SOAP
 * result slots and four selection names, all public fields with getters and setters that only read
 * or assign.
 */
package com.BeldaRo.AudioStreaming1;

import android.app.Application;

import org.ksoap2.serialization.SoapObject;

public class AudioStreaming extends Application {

	public boolean giveURL = false;
	/**
	 * LoadingView stores the same GetUpdates result both here and in sd.
	 */
	public SoapObject so = null;
	
	public SoapObject sd = null;
	public String catName = null, subcatName = null, storyName = null, chapterName = null;
	
	public void setGiveURL(boolean value)
    {
    	this.giveURL = value;
    }
	
	public boolean getGiveURL()
	{
		return this.giveURL;
	}
	
	public SoapObject getPopupSO() {
		return so;
	}
	public void setPopupSO(SoapObject SO){
		this.so = SO;
	}
	
	public void setSearchData(SoapObject value) {
		sd = value;
	}
	public SoapObject getSearchData() {
		return sd;
	}
}
