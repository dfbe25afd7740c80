/*
 * Base fragment holding the URI a screen was opened with and a Bundle of string state for saving.
 */
package de.teldatix.android.kaiserpfalz.fragments;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
	Uri currentUri;
	Bundle saveData = new Bundle();

    public void setCurrentUri(Uri currentUri) {
        this.currentUri = currentUri;
        // For a WebFragment, setting the URI reloads it at once with the new address.
        if (this instanceof WebFragment) {
            ((WebFragment) this).reload();
        }
    }

	public void addSaveData(String key, String value){
		saveData.putString(key, value);
	}
	
	public void addSaveData(Bundle saveData){
		this.saveData.putAll(saveData);
	}
	
	public Bundle getSaveData() {
		return saveData;
	}

	public void setSaveData(Bundle saveData) {
		this.saveData = saveData;
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void save(){
		
	}
}
