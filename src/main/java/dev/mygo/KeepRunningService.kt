/*
 * Foreground service that keeps the process running while the native side asks for it
 * (Host.call operation 56). Its ongoing notification shows the reason it was given.
 */
package dev.mygo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Turns itself into a foreground service on each start command, with an ongoing notification built
 * from the app's label and icon and the reason extra from the intent. It cannot be bound, and it
 * asks not to be restarted once its process is killed.
 */
class KeepRunningService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra leaves the notification text empty.
        val reason = intent?.getStringExtra("dev.mygo.keepRunning.reason") ?: ""
        val label = applicationInfo.loadLabel(packageManager)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on the first start; later starts reuse it as it is.
        if (manager.getNotificationChannel("mygo.running") == null) {
            manager.createNotificationChannel(NotificationChannel("mygo.running", label, NotificationManager.IMPORTANCE_LOW))
        }
        val notification = Notification.Builder(this, "mygo.running").setSmallIcon(applicationInfo.icon)
            .setContentTitle(label).setContentText(reason).setOngoing(true).build()
        // From API 34 startForeground takes a service type, here special use.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notification)
        }
        return START_NOT_STICKY
    }
}
