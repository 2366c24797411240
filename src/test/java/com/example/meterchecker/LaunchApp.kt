/*
 * Test helpers that start MainActivity under Robolectric and read its on-screen text, plus a test
 * that prints that text.
 */
package com.example.meterchecker

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

fun launchAndWait(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // While isChecking is true, the loop sleeps briefly and then idles the main looper, so that
    // state updates posted to the main thread can run.
    while (activity.viewModel.updateState.value.isChecking) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return activity
}

fun screenText(activity: MainActivity) =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        println(screenText(launchAndWait()))
    }
}
