/*
 * Stand-in for the accessors that the kotlin-android-extensions compiler plugin generates for
 * layout activity_main; that plugin can't be used with this compiler. Each finds its view by id.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import com.cybevo.notificationmanager.R

/**
 * Searches every call; the plugin's accessors cache found views.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.swipeContainer: SwipeRefreshLayout get() = findViewById(R.id.swipeContainer)
