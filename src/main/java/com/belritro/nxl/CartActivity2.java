package com.belritro.nxl;

import android.app.Activity;

/**
 * A screen of the app that ShopDetails starts. This part of the app holds only its class.
 */
public class CartActivity2 extends Activity {
}
