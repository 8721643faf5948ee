package com.melvevex.memevoicevk.activity;

class ActivityDialog$42$1 implements Runnable {
    final ActivityDialog$42 callback;

    ActivityDialog$42$1(ActivityDialog$42 callback) {
        this.callback = callback;
    }

    public void run() {
        callback.dialog.mAdapter.notifyDataSetChanged();
        // Scrolls to the end only if the user was already within three rows of it. With 20 items,
        // a last visible position of 17 or more jumps to the end; 16 or less keeps the position.
        if (callback.dialog.mListViewChat.getLastVisiblePosition() >= callback.dialog.mAdapter.getCount() - 3) {
            callback.dialog.mListViewChat.setSelection(callback.dialog.mAdapter.getCount());
        }
    }
}
