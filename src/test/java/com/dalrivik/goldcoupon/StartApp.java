/*
 * Starts LaunchActivity under Robolectric and walks the chain of screens that follows without any
 * input. Robolectric only records started intents, so each one is built and set up here in turn.
 * The loop ends when no new screen starts within the polling window of nextStarted.
 */
package com.dalrivik.goldcoupon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the launcher under Robolectric through the real AzkApp, follows
 * every screen the app starts by itself, and prints the one that ends up in front.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity front = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		System.out.println("screen: " + front.getClass().getName());
		Intent next;
		while ((next = nextStarted(front)) != null) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			front = Robolectric.buildActivity(cls, next).setup().get();
			System.out.println("screen: " + cls.getName());
		}
		System.out.println("in front: " + front.getClass().getName());
	}

	/**
	 * Polls up to 12 times and idles the main looper 500 ms between polls. A screen started from a
	 * delayed post up to about six seconds later is still caught. Intents without a component are
	 * skipped, and null means the chain has settled.
	 */
	private Intent nextStarted(Activity activity) {
		for (int i = 0; i < 12; i++) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				return next;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		return null;
	}
}
