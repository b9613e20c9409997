package com.misadex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The program's start: launches, under Robolectric, every activity that the manifest marks
 * MAIN/LAUNCHER, and prints what each screen shows. Run it with
 * {@code mvn -B -q test -Dtest=LauncherTest}. {@link ScreenHost} runs the services the screens
 * use and serves their remote tracks on 127.0.0.1:8089; the display is tall enough for every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LauncherTest
{
	@Test
	public void startsEveryLauncherActivity () throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		assertEquals(12, launchers.size());
		ScreenHost host = new ScreenHost();
		try
		{
			for (ResolveInfo launcher : launchers)
			{
				Activity activity = host.launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).get();
				System.out.println("== " + activity.getTitle());
				print(activity.getWindow().getDecorView(), "   ");
			}
		}
		finally
		{
			host.close();
		}
	}

	private static void print (View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
