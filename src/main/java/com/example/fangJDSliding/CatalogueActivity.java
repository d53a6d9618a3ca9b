package com.example.fangJDSliding;

import android.app.Activity;

/**
 * The catalogue screen that ShopDetails starts. This part of the app holds only its class.
 */
public class CatalogueActivity extends Activity {
}
