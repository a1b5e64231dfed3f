/*
 * Runs one BackgroundTask on the AsyncTask thread pool inside a headless retained fragment and
 * reports to the host activity, which must implement TaskListener. attachTask adds the fragment
 * under a tag unless one exists, passing the task in the arguments. onCreate starts the worker,
 * and retention keeps the same instance and worker across activity recreation while onAttach and
 * onDetach swap the listener. On completion the fragment removes itself and calls onTaskDone with
 * its tag.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

public class TaskFragment extends Fragment {

	private BackgroundTask task;
	private TaskWorker worker;
	private TaskListener listener;

	public static boolean hasTask(FragmentActivity activity, String fragment_tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		TaskFragment fragment = (TaskFragment) fm.findFragmentByTag(fragment_tag);
		return fragment != null;
	}

	public static TaskFragment attachTask(FragmentActivity activity, BackgroundTask task, String fragment_tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		TaskFragment fragment = (TaskFragment) fm.findFragmentByTag(fragment_tag);
		// A fragment already under this tag keeps its own task, and the one passed here is then
		// ignored.
		if (fragment == null) {
			fragment = new TaskFragment();
			Bundle args = new Bundle();
			args.putSerializable("task", task);
			fragment.setArguments(args);
			fm.beginTransaction().add(fragment, fragment_tag).commitAllowingStateLoss();
		}
		return fragment;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement TaskListener.
        listener = (TaskListener) activity;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.task = (BackgroundTask) getArguments().getSerializable("task");
		// Since the instance is retained, onCreate runs once per fragment, so only one worker
		// starts.
		setRetainInstance(true);
		this.worker = new TaskWorker();
		this.worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContext());
	}

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public class TaskWorker extends AsyncTask<Context, Void, Void> {

		protected Void doInBackground(Context... contexts) {
			Context context = contexts[0];
			task.execute(context);
			return null;
		}

        protected void onCancelled() {
            listener.onTaskCancelled(task, getTag());
        }

		protected void onPostExecute(Void unused) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(TaskFragment.this).commitAllowingStateLoss();
			listener.onTaskDone(task, getTag());
		}
		
	}

	public interface TaskListener {
		/**
		 * Called when task is done
		 * @param task The finished task
		 */
		void onTaskDone(BackgroundTask task, String fragment_tag);
        /**
         * Called if task was cancelled before it was done
         * @param task The cancelled task
         */
        void onTaskCancelled(BackgroundTask task, String fragment_tag);
	}
}
