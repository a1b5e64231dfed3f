/*
 * Delayed task posted by scheduleShowMapTab that calls showMapTabIfReady on its activity.
 */
package com.melletor.karttaselain.ui.main;

class ShowMapTabRunnable implements Runnable {
    final MainActivity activity;

    ShowMapTabRunnable(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.showMapTabIfReady();
    }
}
