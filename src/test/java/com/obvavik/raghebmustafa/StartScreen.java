/*
 * Launches the screen named by the screen system property and idles the host. It then forces a
 * measure and layout pass at the window's current size, so the printed texts and the picture both
 * reflect that size.
 */
package com.obvavik.raghebmustafa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts one launcher screen as a user does, with Robolectric as its host: prints the texts it
 * shows and writes a picture of it to target/&lt;screen&gt;.png. Not part of the test run:
 * mvn -B test -Dtest=StartScreen -Dscreen=Podcast_1595042605_4ddeb0ef8e
 * (or -Dscreen=Audioplayer_1595042605_921961a4cb).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		// Falls back to the podcast screen when no -Dscreen is given.
		String screen = System.getProperty("screen", "Podcast_1595042605_4ddeb0ef8e");
		Host host = new Host();
		// The name is resolved in this test's own package; an unknown name throws
		// ClassNotFoundException and a non-Activity class throws ClassCastException from
		// asSubclass.
		Activity activity = Robolectric.buildActivity(
				Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup().get();
		host.idle();
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs at the decor's current size keep the layout from resizing it, so the
		// bitmap below matches the laid-out views.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		System.out.println("== " + activity.getTitle());
		printTexts(root);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target directory must already
		// exist; the stream is closed even if compress fails.
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/" + screen + ".png");
	}

	/**
	 * Walks depth first, printing a parent before its children in child order; a view that is not
	 * VISIBLE is skipped together with its whole subtree, and empty texts are not printed.
	 */
	private static void printTexts(View view) throws IOException {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
