/*
 * Shows one shop's page: banner and logo, name and rating, a looping image gallery, product
 * counts, two product grids and a button to add the shop to the user's collection. Each network
 * request runs on its own background thread through httpget and passes its result to the
 * main-thread handler as a Message. The what code picks the update: 1 gallery and total count, 3
 * and 5 grid refreshes, 4 collect result, 6 and 7 counts, 8 shop info, 9 and 10 images, 11 collect
 * status, 12 gallery auto-scroll tick. Values shared across threads sit in fields such as shop,
 * pathList, allnum, newgoods, youhui and sellid, and each stays null until its response arrives.
 */
package com.belritro.nxl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fangJDSliding.CatalogueActivity;
import com.belritro.nxl.util.HttpConn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetails extends Activity {

	/**
	 * One HttpConn instance is shared by every background thread started here, both for getArray
	 * JSON calls and for getImage downloads.
	 */
	private HttpConn httpget = new HttpConn();
	private JSONObject shop;
	private String shopid, name, sellid, allnum, newgoods, youhui;
	private GridViewAdapter adapter1;
	private GridViewAdapter adapter2;
	/**
	 * Starts as true so taps on the collect button do nothing until the status check (message 11)
	 * reports false.
	 */
	private Boolean isCollected = true;
	private DisplayImageOptions options;
	/**
	 * Filled on the getData thread and read only in message 1, after the thread has finished
	 * adding to it.
	 */
	private List<String> pathList;
	private ViewPager pager;
	private Myadapter adapter;
	/**
	 * Shown once in getData; messages 1 and 8 each dismiss it, so it closes when the first of the
	 * two arrives.
	 */
	private Dialog pBar;
	/**
	 * Backs Myadapter directly. Views are appended only in message 1, and its size decides whether
	 * the gallery loops and auto-scrolls.
	 */
	private List<View> listView = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copyshop_details);
		Intent intent = getIntent();
		shopid = intent.getStringExtra("shopid");
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		name = sp.getString("name", "");
		// Initialises the global ImageLoader singleton used by both the gallery and the grid
		// cells; it must run before any displayImage call.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().build();
		ImageLoader.getInstance().init(config);
		// Used only by the grid cells; the gallery images call displayImage without these options.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// getData shows the dialog, and addData builds both grid adapters, each of which starts
		// its own request. The other calls only start threads, so every UI update arrives later
		// through handler.
		getData();
		initLayout();
		addData();
		getDatanew();
		getDatayh();
		getDatashop();
		// Assigned after getData's thread has started. This is still in time, because message 1 is
		// handled on the main thread only after onCreate returns.
		pager = (ViewPager) findViewById(R.id.gallerya);
		// Asks whether this member has already collected the shop. The "return" value goes out as
		// message 11, where only the string "true" counts as collected.
		new Thread() {
			@Override
			public void run() {
				StringBuffer result = httpget
						.getArray("/api/Shopcollect/Check?memLoginID=" + name
								+ "&shopid=" + shopid);
				try {
					Message msg = Message.obtain();
					JSONObject json = new JSONObject(result.toString());
					msg.obj = json.getString("return");
					msg.what = 11;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Stores the Shop object in the shop field before sending message 8, so addShopData can read
	 * it on the main thread.
	 */
	private void getDatashop() {
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/shopsinfo/"
						+ shopid);
				try {
					Message msg = Message.obtain();
					JSONObject json = new JSONObject(result.toString());
					shop = json.getJSONObject("Shop");
					msg.what = 8;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Only the Count field is used. It shows in the youhui view (message 7) and is forwarded to
	 * ShopInfo. The same type=1 query is also sent by adapter2.
	 */
	private void getDatayh() {
		new Thread() {
			public void run() {
				StringBuffer resultyh = httpget
						.getArray("/api/product1/type/?type=1&select=1&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=6&shopid="
								+ shopid);
				try {
					JSONObject json = new JSONObject(resultyh.toString());
					youhui = json.getString("Count");
					Message msg = Message.obtain();
					msg.obj = youhui;
					msg.what = 7;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Same as getDatayh but with type=4, feeding the newgoods view through message 6. The query
	 * matches adapter1's request.
	 */
	private void getDatanew() {
		new Thread() {
			public void run() {
				StringBuffer resultnew = httpget
						.getArray("/api/product1/type/?type=4&select=1&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=6&shopid="
								+ shopid);
				try {
					JSONObject json = new JSONObject(resultnew.toString());
					newgoods = json.getString("Count");
					Message msg = Message.obtain();
					msg.obj = newgoods;
					msg.what = 6;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Sends both requests one after the other on a single thread. A JSONException in either
	 * response skips message 1, so the dialog and gallery then depend on message 8.
	 */
	public void getData() {
		pathList = new ArrayList<String>();
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/ShopGGlistNew/"
						+ shopid + "/0");
				StringBuffer result2 = httpget
						.getArray("/api/product/list/-1?sorts=SaleNumber&isASC=true&pageIndex=1&pageCount=1&shopid="
								+ shopid + "&name=");
				try {
					// pageCount=1 is enough: only the total Count and the seller of the first
					// product are read. A shop without products has no seller to read.
					JSONObject productJson = new JSONObject(result2.toString());
					allnum = productJson.getString("Count");
					// sellid stays null until this returns, or when Data is empty. Then
					// name.equals(sellid) in the collect handler is false.
					JSONArray data = productJson.getJSONArray("Data");
					if (data.length() > 0) {
						sellid = data.getJSONObject(0).getString("MemLoginID");
					}
					// Each ImageList entry's Value is taken as an image URL for the gallery, in
					// server order.
					JSONArray imageList = new JSONObject(result.toString())
							.getJSONArray("ImageList");
					for (int i = 0; i < imageList.length(); i++) {
						JSONObject obj = imageList.getJSONObject(i);
						String imgpath = obj.getString("Value");
						pathList.add(imgpath);
					}
					Message msg = Message.obtain();
					msg.obj = allnum;
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so it binds to the
	 * main Looper. Every view update from the background threads goes through here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pBar.dismiss();
				TextView all = (TextView) findViewById(R.id.all);
				all.setText(msg.obj.toString());
				// Too few views would make Myadapter's position % size give the same View for
				// neighbouring pages, and a View can only have one parent. Small lists are
				// therefore repeated: 1 image becomes 3 views, 2 become 4, 3 become 6.
				if (pathList.size() > 0) {
					if (pathList.size() > 3) {
						for (int i = 0; i < pathList.size(); i++) {
							ImageView iv = new ImageView(ShopDetails.this);
							iv.setScaleType(ScaleType.FIT_XY);
							ImageLoader.getInstance().displayImage(
									pathList.get(i), iv);
							listView.add(iv);
						}
					} else if (pathList.size() == 2 || pathList.size() == 3) {
						for (int i = 0; i < pathList.size(); i++) {
							ImageView iv = new ImageView(ShopDetails.this);
							iv.setScaleType(ScaleType.FIT_XY);

							ImageLoader.getInstance().displayImage(
									pathList.get(i), iv);
							listView.add(iv);
						}
						for (int i = 0; i < pathList.size(); i++) {
							ImageView iv = new ImageView(ShopDetails.this);
							iv.setScaleType(ScaleType.FIT_XY);
							ImageLoader.getInstance().displayImage(
									pathList.get(i), iv);
							listView.add(iv);
						}
					} else if (pathList.size() == 1) {
						for (int i = 0; i < pathList.size(); i++) {
							ImageView iv = new ImageView(ShopDetails.this);
							iv.setScaleType(ScaleType.FIT_XY);

							ImageLoader.getInstance().displayImage(
									pathList.get(i), iv);
							listView.add(iv);
						}
						for (int i = 0; i < pathList.size(); i++) {
							ImageView iv = new ImageView(ShopDetails.this);
							iv.setScaleType(ScaleType.FIT_XY);
							ImageLoader.getInstance().displayImage(
									pathList.get(i), iv);
							listView.add(iv);
						}
						for (int i = 0; i < pathList.size(); i++) {
							ImageView iv = new ImageView(ShopDetails.this);
							iv.setScaleType(ScaleType.FIT_XY);
							ImageLoader.getInstance().displayImage(
									pathList.get(i), iv);
							listView.add(iv);
						}
					}
				} else {
					// With no images, one placeholder view is shown. Myadapter.getCount returns 1,
					// and message 12 stops without reposting.
					ImageView iv = new ImageView(ShopDetails.this);
					iv.setScaleType(ScaleType.FIT_XY);
					iv.setBackgroundResource(R.drawable.shop_detail_bg2);
					listView.add(iv);
				}

				// The adapter is created only once and keeps a reference to listView itself, so a
				// later message 1 would append views without calling notifyDataSetChanged.
				if (adapter == null) {
					adapter = new Myadapter(listView);
					pager.setAdapter(adapter);
				}
				// Starts the auto-scroll loop. After 5 seconds run sends message 12, which
				// advances one page and reposts itself for as long as listView has more than one
				// view.
				handler.postDelayed(run, 5000);
				break;
			case 3:
				adapter1.notifyDataSetChanged();
				break;
			case 4:
				pBar.dismiss();

				((Button) findViewById(R.id.but_colshop)).setText("已收藏");
				((Button) findViewById(R.id.but_colshop))
						.setBackgroundResource(R.drawable.shopmaingray_on);
				// Either way the button now shows the collected state. The server return code only
				// picks the toast: "200" shows the first text, and any other value shows the
				// already-collected text.
				if (msg.obj.toString().equals("200")) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"收藏成功", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"已收藏", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case 5:
				adapter2.notifyDataSetChanged();
				break;
			case 6:
				TextView newgoods1 = (TextView) findViewById(R.id.newgoods);
				newgoods1.setText(msg.obj.toString());
				break;
			case 7:
				TextView youhui1 = (TextView) findViewById(R.id.youhui);
				youhui1.setText(msg.obj.toString());
				break;
			case 8:
				pBar.dismiss();
				addShopData();
				break;
			case 9:
				ImageView iv = (ImageView) findViewById(R.id.imageView1);
				iv.setImageBitmap((Bitmap) msg.obj);
				break;
			case 10:
				ImageView iv1 = (ImageView) findViewById(R.id.imageView2);
				iv1.setImageBitmap((Bitmap) msg.obj);
				break;
			// A result of "true" disables further collect taps. Any other value, including
			// "false", enables the button handler by setting isCollected to false.
			case 11:
				if (msg.obj.toString().equals("true")) {
					((Button) findViewById(R.id.but_colshop)).setText("已收藏");
					((Button) findViewById(R.id.but_colshop))
							.setBackgroundResource(R.drawable.shopmaingray_on);
					isCollected = true;
				} else {
					((Button) findViewById(R.id.but_colshop)).setText("收藏");
					isCollected = false;
				}
				break;
			// Moves to the next page index. Because Myadapter wraps with position % size, page 7
			// of 4 views shows view 3, and the pager never reaches an end.
			case 12:
				if (listView.size() > 1) {
					pager.setCurrentItem(pager.getCurrentItem() + 1);
					handler.postDelayed(run, 5000);
				}
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Stops the gallery's auto-scroll loop, which would otherwise keep posting to handler.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(run);
		handler.removeMessages(12);
		super.onDestroy();
	}

	/**
	 * Runs on the main thread after message 8, when shop has been set. A missing key stops at that
	 * key, so later fields such as the banner are not loaded.
	 */
	private void addShopData() {
		try {
			TextView t1 = (TextView) findViewById(R.id.textView1);
			t1.setText(shop.getString("ShopName"));
			TextView t2 = (TextView) findViewById(R.id.textView2);
			// Always keeps two decimals: a rating of 97.5 shows as 97.50 followed by a percent
			// sign.
			DecimalFormat df = new DecimalFormat("0.00");
			t2.setText("好评率：" + df.format(shop.getDouble("HaoPingLV")) + "%");
			// Both image downloads start only after the shop info arrives, because their URLs come
			// from it.
			getBanner(shop.getString("Banner"));
			getPic(shop.getString("Pic"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Wires click handlers and creates the two grid adapters. It must run after setContentView,
	 * because every view is looked up by id here.
	 */
	public void addData() {
		RelativeLayout search = (RelativeLayout) findViewById(R.id.lsearch);
		search.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(),
						ShopSearchActivity.class);
				// ShopSearchActivity and SearchResult receive shopid already prefixed as a query
				// fragment. NewGoodsActivity2 and ShopInfo receive the bare id.
				it.putExtra("shopid", "&shopid=" + shopid);
				startActivity(it);
			}
		});

		LinearLayout allnew = (LinearLayout) findViewById(R.id.allnew);
		allnew.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(),
						NewGoodsActivity2.class);
				it.putExtra("type", "4");
				it.putExtra("shopid", shopid);
				it.putExtra("title", "新品上架");
				startActivity(it);
			}
		});
		LinearLayout allyouhui = (LinearLayout) findViewById(R.id.allyouhui);
		allyouhui.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(),
						NewGoodsActivity2.class);
				it.putExtra("type", "1");
				it.putExtra("shopid", shopid);
				it.putExtra("title", "优惠商品");
				startActivity(it);
			}
		});
		findViewById(R.id.but_tolshop)
				.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						
						Intent intent = new Intent(getApplicationContext(),
								ShopInfo.class);
						intent.putExtra("shopid", shopid);
						// These counts are read at tap time, so ShopInfo gets null for any request
						// that has not returned yet.
						intent.putExtra("allnum", allnum);
						intent.putExtra("newgoods", newgoods);
						intent.putExtra("youhui", youhui);
						startActivity(intent);
					}
				});
		Button allbtn = (Button) findViewById(R.id.allbtn);
		allbtn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),
						SearchResult.class);
				intent.putExtra("type", "list");
				intent.putExtra("shopid", "&shopid=" + shopid);
				intent.putExtra("searchstr", "");
				startActivity(intent);
			}
		});
		LinearLayout allnum1 = (LinearLayout) findViewById(R.id.allnum);
		allnum1.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),
						SearchResult.class);
				intent.putExtra("type", "list");
				intent.putExtra("shopid", "&shopid=" + shopid);
				intent.putExtra("searchstr", "");
				startActivity(intent);
			}
		});

		Button collect = (Button) findViewById(R.id.but_colshop);
		collect.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Setting isCollected before the thread starts makes further taps no-ops while the
				// request runs. The failure paths below set it back to false.
				if (!isCollected) {
					isCollected = true;
					// sellid is the member who listed the shop's top-selling product. If it equals
					// the logged-in name, collecting is refused with a toast and no request is
					// sent.
					if (!name.equals(sellid)) {
						pBar.show();
						new Thread() {
							public void run() {
								SharedPreferences sp = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								boolean islogin = sp.getBoolean("islogin",
										false);
								// When not logged in, no request is sent and the login screen
								// opens. The dialog closes and the button can be tapped again.
								if (islogin) {
									StringBuffer result = httpget
											.getArray("/api/Shopcollect/Add?memLoginID="
													+ name
													+ "&shopid="
													+ shopid);
									try {
										JSONObject json = new JSONObject(
												result.toString());
										Message msg = Message.obtain();
										msg.obj = json.getString("return");
										msg.what = 4;
										handler.sendMessage(msg);
									} catch (JSONException e) {
										e.printStackTrace();
										isCollected = false;
										pBar.dismiss();
									}
								} else {
									isCollected = false;
									pBar.dismiss();
									Intent it = new Intent(
											getApplicationContext(),
											UserLogin.class);
									startActivity(it);
								}
							};
						}.start();
					} else {
						Toast.makeText(getApplicationContext(), "不能收藏自家店铺",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		LinearLayout more1 = (LinearLayout) findViewById(R.id.more1);
		more1.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(),
						NewGoodsActivity2.class);
				it.putExtra("type", "4");
				it.putExtra("shopid", shopid);
				it.putExtra("title", "推荐商品");
				startActivity(it);
			}
		});
		GridView gridview1 = (GridView) findViewById(R.id.gridview1);
		gridview1.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The argument is the product type sent to the server. Type 4 refreshes through message 3,
		// which targets adapter1.
		adapter1 = new GridViewAdapter(4);
		gridview1.setAdapter(adapter1);
		gridview1.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				try {
					Intent intent = new Intent(getApplicationContext(),
							ProductDetails.class);
					intent.putExtra("guid", adapter1.getInfo(i)
							.getString("Guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// 优惠商品
		LinearLayout more2 = (LinearLayout) findViewById(R.id.more2);
		more2.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(),
						NewGoodsActivity2.class);
				it.putExtra("type", "1");
				it.putExtra("shopid", shopid);
				it.putExtra("title", "优惠商品");
				startActivity(it);
			}
		});
		GridView gridview2 = (GridView) findViewById(R.id.gridview2);
		gridview2.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter2 = new GridViewAdapter(1);
		gridview2.setAdapter(adapter2);
		gridview2.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				try {
					Intent intent = new Intent(getApplicationContext(),
							ProductDetails.class);
					intent.putExtra("guid", adapter2.getInfo(i)
							.getString("Guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loads up to six products of one type for this shop in its constructor. It then asks the
	 * handler to refresh the adapter stored in adapter1 or adapter2.
	 */
	class GridViewAdapter extends BaseAdapter {
		/**
		 * Replaced by the server's Data array on the loader thread. Until then it is empty, and
		 * getCount is 0.
		 */
		private JSONArray productList = new JSONArray();
		/**
		 * Holds one null per product and is used only for its size, which getCount reports.
		 */
		private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();// 图片容器

		/**
		 * The what code is chosen from type: 4 gives 3 and 1 gives 5. Any other type sends what 0,
		 * which the handler ignores, so that grid would never refresh.
		 */
		public GridViewAdapter(int type) {
			new Thread() {
				public void run() {
					StringBuffer result = httpget
							.getArray("/api/product1/type/?type="
									+ type
									+ "&select=1&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=6&shopid="
									+ shopid);
					try {
						JSONObject json = new JSONObject(result.toString());
						productList = json.getJSONArray("Data");
						int len = productList.length();
						// The grid's count grows only here, before the refresh message is sent, so
						// getView is not asked for positions beyond productList.
						for (int i = 0; i < len; i++) {
							bm.add(null);
						}
						Message message = Message.obtain();
						if (type == 4) {
							message.what = 3;
						}
						if (type == 1) {
							message.what = 5;
						}
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		/**
		 * Returns null when position is outside productList. The JSONException is only printed.
		 */
		public JSONObject getInfo(int position) {
			JSONObject result = null;
			try {
				result = productList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Follows bm rather than productList, so the count changes only when the loader has filled
		 * bm.
		 */
		public int getCount() {
			return bm.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflate = LayoutInflater
						.from(getApplicationContext());
				convertView = inflate.inflate(R.layout.main_item2, parent,
						false);
			}
			try {
				TextView text2 = (TextView) convertView.findViewById(R.id.text2);
				TextView text3 = (TextView) convertView.findViewById(R.id.text3);
				text2.setText(productList.getJSONObject(position).getString(
						"Name"));
				DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0
				text3.setText("￥"
						+ df.format(productList.getJSONObject(position)
								.getDouble("ShopPrice")));
				ImageView imageview = (ImageView) convertView
						.findViewById(R.id.img);
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// When the isdown_img preference is true, product images are not requested at all,
				// and only name and price are filled.
				boolean isdown_img = sp.getBoolean("isdown_img", false);
				if (!isdown_img) {
					ImageLoader.getInstance().displayImage(
							productList.getJSONObject(position).getString(
									"OriginalImage"), imageview, options);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Scales the downloaded banner to 100 by 100 pixels whatever its aspect ratio, then sends it
	 * as message 9. For example, 400x200 gives scale factors 0.25 and 0.5. A failed download sends
	 * nothing.
	 */
	public void getBanner(final String path) {
		new Thread() {
			public void run() {
				Bitmap temp = httpget.getImage(path);
				if (temp != null) {
					float width = temp.getWidth();
					float height = temp.getHeight();
					Matrix matrix = new Matrix();
					float scaleWidth = 100f / width;
					float scaleHeight = 100f / height;
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap newbm = Bitmap.createBitmap(temp, 0, 0, (int) width,
							(int) height, matrix, true);
					Message msg = Message.obtain();
					msg.what = 9;
					msg.obj = newbm;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Sends the downloaded image unscaled as message 10 for imageView2. A null download sends
	 * nothing.
	 */
	public void getPic(final String path) {
		new Thread() {
			public void run() {
				Bitmap temp = httpget.getImage(path);
				if (temp != null) {
					Message msg = Message.obtain();
					msg.what = 10;
					msg.obj = temp;
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Sets the back button to close this page, and the more button to open a popup menu of four
	 * shortcuts. Each shortcut starts another screen and then finishes this one.
	 */
	private void initLayout() {
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				LayoutInflater layoutinflater = LayoutInflater
						.from(getApplicationContext());
				final View view = layoutinflater.inflate(R.layout.window_short,
						null);
				final PopupWindow window = new PopupWindow(view,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// A non-null background together with focusable lets the popup close on an outside
				// touch or the back key.
				window.setBackgroundDrawable(new BitmapDrawable());
				window.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);
				float density = getResources().getDisplayMetrics().density;
				// The vertical offset is 50 dp minus 5 pixels, below the top of the visible frame.
				// At density 2 that is 95 px.
				int bar = (int) (50 * density - 5);
				int screenWidth = getWindowManager().getDefaultDisplay()
						.getWidth();
				LinearLayout lay = (LinearLayout) view
						.findViewById(R.id.linearLayout);
				lay.measure(View.MeasureSpec.UNSPECIFIED,
						View.MeasureSpec.UNSPECIFIED);
				// The layout is measured before it is shown so the popup can be centred. For
				// example, screen 1080 and w 400 give x 340.
				int w = lay.getMeasuredWidth();
				window.showAtLocation((View) findViewById(R.id.shop_details),
						Gravity.TOP, (screenWidth - w) / 2, frame.top + bar);
				LinearLayout menu1 = (LinearLayout) view
						.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								MainActivity.class));
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) view
						.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = sp.getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									MallActivity.class));
						} else {
							Intent it = new Intent(getApplicationContext(),
									UserLogin.class);
							it.putExtra("mall", "");
							startActivity(it);
						}
						finish();
					}
				});
				LinearLayout menu3 = (LinearLayout) view
						.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = sp.getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									CartActivity2.class));
						} else {
							Intent it = new Intent(getApplicationContext(),
									UserLogin.class);
							it.putExtra("cart", "");
							startActivity(it);
						}
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) view
						.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								CatalogueActivity.class));
						finish();
					}
				});
			}
		});
	}

	/**
	 * Wraps the shared listView list. With more than one view it reports an endless count and maps
	 * each page to a view by position modulo size.
	 */
	class Myadapter extends PagerAdapter {
		private List<View> views;

		public Myadapter(List<View> listView) {
			views = listView;
		}
		

		/**
		 * Returns 0 for an empty list, 1 for a single view (no looping), and Integer.MAX_VALUE
		 * otherwise.
		 */
		public int getCount() {
			if (views.size() == 1) {
				return 1;
			}
			if (views.size() > 1) {
				return Integer.MAX_VALUE;
			}
			return 0;
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * The same View object returned here is the key that isViewFromObject compares by
		 * identity.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			if (views.size() > 1) {
				container.addView(views.get(position % views.size()));
				return views.get(position % views.size());
			}
			container.addView(views.get(position));
			return views.get(position);

		}

		/**
		 * Removes the view with the same modulo mapping as instantiateItem, so the view added for
		 * a page is the one detached.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (views.size() > 1) {
				container.removeView(views.get(position % views.size()));
			} else {
				container.removeView(views.get(position));
			}
		}
	}
	
	/**
	 * Only sends message 12; the paging and rescheduling happen in the handler. onDestroy removes
	 * both this runnable and any queued message 12.
	 */
	private Runnable run = new Runnable() {
		
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			msg.what = 12;
			handler.sendMessage(msg);
		}
	};

}
