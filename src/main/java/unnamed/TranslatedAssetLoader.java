package unnamed;

import android.os.AsyncTask;

import com.privelio.playcoreandroid.filesystem.FileSystem;

/**
 * Maps the translated asset folder given to execute() off the UI thread, then reports loading done
 * on the UI thread.
 */
public class TranslatedAssetLoader extends AsyncTask<String, Void, Void>
{
	@Override
	protected Void doInBackground(String... paths)
	{
		FileSystem.loadDir(paths[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		FileSystem.doneLoadingAssets();
	}
}
