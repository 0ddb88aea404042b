// Stand-in for the host platform: a progress bar; while started, each poll asks its listeners for progress.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.form.FormView;

public class ProgressBar extends Control {
    private boolean started;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        ((FormView) view).log("progress start: " + key);
    }

    public void stop() {
        started = false;
        ((FormView) view).log("progress stop: " + key);
    }

    public boolean isStarted() {
        return started;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
