package com.quanetix.android.view;

import android.os.Handler;
import android.view.ViewGroup;

import com.quanetix.android.UBActivity;

/** The record pane of the tablet index and record screen; the tablet parts live in RecordView. */
public class RecordViewTablet extends RecordView {
	public RecordViewTablet(UBActivity activity, ViewGroup recordViewVG,
			Handler navigationHandler, Handler dataLoadedHandler,
			Handler updateActionBarHandler, Handler updateNotesHandler, Handler updateSectionsIndexHandler,
			Handler updateSectionsIndexNewRecord, Handler fulltextSearchHandler, Handler glimpseDialogHandler) {
		super(activity, recordViewVG, navigationHandler, dataLoadedHandler, updateActionBarHandler, updateNotesHandler,
				updateSectionsIndexHandler, updateSectionsIndexNewRecord, fulltextSearchHandler, glimpseDialogHandler);
	}
}
