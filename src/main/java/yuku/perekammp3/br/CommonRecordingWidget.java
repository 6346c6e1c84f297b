package yuku.perekammp3.br;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import yuku.afw.App;
import yuku.perekammp3.R;
import yuku.perekammp3.S;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.RecordServiceHelper;

/**
 * Home-screen widget with one button that starts or stops a recording. Its image shows the
 * recording state, read from RecordService when the service is running.
 */
public abstract class CommonRecordingWidget extends AppWidgetProvider {
	public static final String TAG = CommonRecordingWidget.class.getSimpleName();

	/** Every widget provider in this package */
	@SuppressWarnings("unchecked")
	static final Class<? extends CommonRecordingWidget>[] providers = new Class[] {StartStopWidget.class};

	/**
	 * Asks every placed widget to redraw itself with the current recording state.
	 */
	public static void updateWidgets() {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(App.context);
		for (final Class<? extends CommonRecordingWidget> provider : providers) {
			final int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(App.context, provider));
			if (ids == null || ids.length == 0) continue;

			final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, App.context, provider);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			App.context.sendBroadcast(intent);
		}
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		// peekService gives a binder only when RecordService is already running; it never starts it.
		final IBinder binder = peekService(context, S.getRecordServiceIntent());
		// 0: no service, 1: not recording, 2: paused, 3: recording
		final int state = RecordServiceHelper.getRecordingState(RecordService.fromBinder(binder));

		// idle: record; recording: stop; paused: pause (a tap then stops, as while recording)
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_start_stop);
		views.setImageViewResource(R.id.bWidgetToggle, state == 3 ? R.drawable.button_stop : state == 2 ? R.drawable.button_pause : R.drawable.record);
		views.setOnClickPendingIntent(R.id.bWidgetToggle, RecordingOperationReceiver.getPendingIntent(RecordingOperationReceiver.ACTION_TOGGLE_RECORD, RecordingOperationReceiver.Source.widget, false));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
