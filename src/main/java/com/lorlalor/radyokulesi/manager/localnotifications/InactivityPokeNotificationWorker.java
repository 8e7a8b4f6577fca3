/*
 * Runs when a scheduled inactivity poke is due. It reads the station and message from the work
 * input, chains the next poke through InactivityPokeNotificationScheduler, then posts a
 * notification that opens MainActivity with a request to play that station. Chaining stops after
 * iteration 5, so without a new play the sequence shows up to six notifications, after waits of
 * 30, 40 and so on up to 80 days.
 */
package com.lorlalor.radyokulesi.manager.localnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.lorlalor.radyokulesi.activity.MainActivity;

import java.util.concurrent.ExecutionException;

import net.bluespiresoftware.aRadioCat.R;

public class InactivityPokeNotificationWorker extends Worker {

	/**
	 * Iterations 0 to 4 schedule another poke; iteration 5 is the last one shown.
	 */
	private final int maxIterations = 5;
	private final WorkerParameters params;

	public InactivityPokeNotificationWorker(Context context, WorkerParameters params) {
		super(context, params);
		this.params = params;
	}

	/**
	 * Channels exist only from Android 8.0; creating one again with the same id keeps it, so this
	 * can run on every poke.
	 */
	private void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.inactivity_notif_channel_name);
			String description = context.getString(R.string.inactivity_notif_channel_desc);
			int  importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("com.example.radyokulesi.remindernotifchannel", name, importance);
			channel.setDescription(description);
			final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	private Result showInactivityNotification(int stationId, String title, String message) {
		Context context = getApplicationContext();
		createNotificationChannel(context);

		// FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT with the fixed request code
		// 0 makes each later poke overwrite the extras of the earlier pending intent.
		int requestCode = 0;
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}

		Intent notificationIntent = new Intent(context, MainActivity.class)
			.setAction("com.example.RadyoKulesi.InactivityPoke")
			.putExtra("type", "play_station")
			.putExtra("subtype", "Inactivity Poke Notification")
			.putExtra("station_id", stationId);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, flags);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.example.radyokulesi.remindernotifchannel")
			.setSmallIcon(R.drawable.ic_notif_icon)
			.setContentTitle(title)
			.setContentText(message)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);

		// Loads the large icon synchronously, which works because doWork runs off the main thread.
		// A failed load leaves the notification without a large icon, and the request is cleared
		// afterwards to release the bitmap.
		final FutureTarget<Bitmap> futureBitmap = Glide.with(getApplicationContext())
			.asBitmap()
			.load(R.drawable.ic_notif_large)
			.apply(
				new RequestOptions().apply(
					RequestOptions.circleCropTransform()
				)
			).submit();

		try {
			final Bitmap bitmap = futureBitmap.get();
			if (!bitmap.isRecycled()) builder.setLargeIcon(bitmap);
		} catch (ExecutionException | InterruptedException e) {
			e.printStackTrace();
		}
		Glide.with(getApplicationContext()).clear(futureBitmap);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.areNotificationsEnabled();
		Notification note = builder.build();
		// The id is offset from the station id, so a new poke for the same station replaces the
		// earlier notification.
		notificationManager.notify(stationId + 123499, note);

		return Result.success();
	}

	/**
	 * Missing parameters, a station id of 0 or a missing name end the job with success, so
	 * WorkManager doesn't retry it. The next poke is enqueued before this one is shown, so a
	 * failure while building the notification doesn't stop the chain.
	 */
	@Override
	public Result doWork() {
		if (params == null) {
			Log.e("PokeNotification", "Worker started with missing parameters!");
			return Result.success();
		}

		final Data input = params.getInputData();
		int stationId = input.getInt(InactivityPokeNotificationScheduler.KEY_STATION_ID, 0);
		String stationName = input.getString(InactivityPokeNotificationScheduler.KEY_STATION_NAME);
		if (stationId == 0 || stationName == null) {
			return Result.success();
		}

		String title = input.getString(InactivityPokeNotificationScheduler.KEY_MESSAGE_TITLE);
		String body = input.getString(InactivityPokeNotificationScheduler.KEY_MESSAGE_BODY);

		int iteration = input.getInt(InactivityPokeNotificationScheduler.KEY_INACTIVITY_NOTIF_ITERATION, 0);
		if (InactivityPokeNotificationScheduler.isTestMode() || iteration < maxIterations) {
			InactivityPokeNotificationScheduler.scheduleNotification(
				getApplicationContext(),
				stationName,
				stationId,
				iteration + 1); //  run again.
		}

		return showInactivityNotification(stationId, title, body);
	}
}
