/*
 * Runs ShopDetails under Robolectric with the same shopid extra the app sends, against a live mall
 * API, and prints what the screen ends up showing. start polls the views until every count, grid,
 * label and both images are filled or 15 seconds pass. It then walks the layout for its texts,
 * reports the image sizes and the gallery page count, and lists each grid cell's two texts.
 */
package com.belritro.nxl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts ShopDetails, opened as the app opens it, for the shop -Dshopid against
 * the mall API at -Dnxl.server, and this prints what the screen shows once the data has arrived.
 * mvn -q test -Dtest=ShopDetailsStart -Dshopid=1 -Dnxl.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailsStart {

	@Test
	public void start() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetails.class)
				.putExtra("shopid", System.getProperty("shopid", "1"));
		// setup drives the activity through create, start and resume, so its loading begins here.
		ShopDetails activity = Robolectric.buildActivity(ShopDetails.class, intent).setup().get();
		GridView grid1 = (GridView) activity.findViewById(R.id.gridview1);
		GridView grid2 = (GridView) activity.findViewById(R.id.gridview2);
		// On timeout the loop just ends and whatever has arrived is printed; an image still
		// missing prints as null.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
				&& !(shown(activity, R.id.newgoods, grid1) && shown(activity, R.id.youhui, grid2)
						&& shown(activity, R.id.all, null) && shown(activity, R.id.textView2, null)
						&& shown(activity, R.id.but_colshop, null) && image(activity, R.id.imageView1) != null
						&& image(activity, R.id.imageView2) != null);) {
			Thread.sleep(20);
			// Sleeping lets the requests progress, and idling the main looper runs the tasks
			// posted to it meanwhile.
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(activity.findViewById(R.id.shop_details));
		System.out.println("banner: " + image(activity, R.id.imageView1) + ", pic: " + image(activity, R.id.imageView2));
		// listView is a private field read by reflection; renaming it in ShopDetails breaks this
		// line.
		System.out.println("gallery pages: " + ReflectionHelpers.<List<?>>getField(activity, "listView").size());
		for (GridView grid : new GridView[] { grid1, grid2 }) {
			System.out.println(activity.getResources().getResourceEntryName(grid.getId()) + ":");
			for (int i = 0; i < grid.getCount(); i++) {
				// A null convertView gives the adapter no view to reuse, so each cell is built
				// afresh.
				View cell = grid.getAdapter().getView(i, null, grid);
				System.out.println("  " + ((TextView) cell.findViewById(R.id.text2)).getText() + "  "
						+ ((TextView) cell.findViewById(R.id.text3)).getText());
			}
		}
	}

	/** The text view shows something and, with a grid, the grid holds as many cells as it counts, up to 6. */
	private static boolean shown(ShopDetails activity, int id, GridView grid) {
		String text = ((TextView) activity.findViewById(id)).getText().toString();
		// For a count of 12 and a grid of 6 cells, min(12, 6) = 6 matches; the text must parse as
		// an int, else NumberFormatException ends the run.
		return !text.isEmpty() && (grid == null || grid.getCount() == Math.min(Integer.parseInt(text), 6));
	}

	private static String image(ShopDetails activity, int id) {
		// Throws ClassCastException if the image view holds a drawable that isn't a
		// BitmapDrawable.
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
		return drawable == null ? null : drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight();
	}

	/** The texts of the TextViews and Buttons below view, grids left to the caller. */
	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
			System.out.println(id + ((TextView) view).getText());
		} else if (view instanceof ViewGroup && !(view instanceof GridView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
