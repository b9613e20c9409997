package com.misadex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start: launches, under Robolectric, every activity that the manifest marks
 * MAIN/LAUNCHER, and prints what each screen shows. Run it with
 * {@code mvn -B -q test -Dtest=LauncherTest}.
 */
@RunWith(RobolectricTestRunner.class)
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
		List<String> missing = new ArrayList<>();
		int started = 0;
		for (ResolveInfo launcher : launchers)
		{
			Class<? extends Activity> screen;
			try
			{
				screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
			}
			catch (ClassNotFoundException e)
			{
				missing.add(launcher.activityInfo.name);
				continue;
			}
			Activity activity = Robolectric.buildActivity(screen, new Intent(main).setClassName(
					launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().get();
			System.out.println("== " + activity.getTitle());
			print(activity.getWindow().getDecorView(), "   ");
			started++;
		}
		if (started == 0)
		{
			System.out.println("No player screen is in the build yet.");
		}
		for (String name : missing)
		{
			System.out.println("Not in the build yet: " + name);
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
