/*
 * Lets the user build one or more food posts, one per photo, and then either upload them all or
 * save them as a draft. dataList holds one string map per photo. GalleryAdapter shows those maps
 * in a Gallery, and outside draft mode it adds a trailing "add photo" placeholder that opens the
 * photo dialog. Selecting a gallery item loads that map into the form through resetContent, while
 * text watchers and activity results write edits back into the map at the selected position. New
 * photos arrive through onNewIntent, and the shop and food pickers answer through
 * onActivityResult.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseCameraActivity;
import com.dalrivik.goldcoupon.db.DbMetaData;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.service.UploadService;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PostFood extends BaseCameraActivity {

	/**
	 * Request codes passed to startActivityForResult by the shop and food-name buttons and matched
	 * again in onActivityResult.
	 */
	public static final int REQUEST_CODE_SHOP = 666;
	public static final int REQUEST_CODE_FOOD = 888;

	private EditText foodPriceTextView;
	/**
	 * android.resource URI of the placeholder drawable, which the adapter shows in the last
	 * gallery slot outside draft mode.
	 */
	private Uri addUri;
	private EditText textEditText;
	private Gallery gallery;
	private GalleryAdapter galleryAdapter;
	/**
	 * One map per photo, keyed by DbMetaData constants; a real photo's gallery position equals its
	 * index here.
	 */
	private ArrayList<HashMap<String,String>> dataList = new ArrayList<HashMap<String,String>>();
	private TextView shopNameButton;
	private TextView foodnameButton;
	private View syncWrapperView;
	private View saveToDraftButton;
	private View extraWrapperView;
	private String foodshopTipsString;
	private Uri incomeImageUri;
	/**
	 * Draft mode drops the placeholder slot, skips the save toast and lets the back key leave
	 * without confirmation.
	 */
	private boolean isFromDraft;
	private CheckBox toWeiboCheckBox;
	private String foodnameTipsString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_detail);
		incomeImageUri = getIntent().getData();
		isFromDraft = getIntent().getBooleanExtra("from_draft", false);
		// Both branches add exactly one map: a new post starts from the intent's image URI, and a
		// draft starts from its saved "data" map.
		if(!isFromDraft) {
			HashMap<String,String> dataHashMap = new HashMap<String,String>();
			dataHashMap.put(DbMetaData.IMAGE_PATH, incomeImageUri.toString());
			dataList.add(dataHashMap);
		}
		else {
			HashMap<String,String> dataHashMap = (HashMap<String, String>) getIntent().getSerializableExtra("data");
			dataList.add(dataHashMap);
		}
		
		Resources res = getResources();
		int resourceId = R.drawable.publish_share_add;
		addUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
				+ "://" + res.getResourcePackageName(resourceId)
				+ '/' + res.getResourceTypeName(resourceId)
				+ '/' + res.getResourceEntryName(resourceId)
				);
		foodshopTipsString = getString(R.string.upload_food_shop_tips);
		foodnameTipsString = getString(R.string.upload_food_name_tips);
		initView();

		// Sends the finish action broadcast with a "from" extra naming this upload screen.
		Intent finishIntent = new Intent(getString(R.string.action_finish));
		finishIntent.putExtra("from", getString(R.string.finish_from_upload));
		sendBroadcast(finishIntent);
	}

	private void initView() {
		gallery = (Gallery) findViewById(R.id.gallery);
		extraWrapperView = findViewById(R.id.upload_extra_wrapper);
		syncWrapperView = findViewById(R.id.sync_wrapper);
		gallery.setSpacing(getResources().getDimensionPixelSize(R.dimen.upload_image_spacing));
		galleryAdapter = new GalleryAdapter();
		gallery.setAdapter(galleryAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getItemId returns the position, so this acts only when the clicked item is
				// already the selected one.
				if(gallery.getSelectedItemId() == position) {
					// A real photo (any item in draft mode, otherwise any item but the last) opens
					// ShowEffectImage; the placeholder opens the photo dialog instead.
					if(isFromDraft || position != gallery.getCount() - 1) {
						HashMap<String, String> dataHashMap = dataList.get(position);
						Uri cropSourceUri = Uri.parse(dataHashMap.get(DbMetaData.IMAGE_PATH));
						Intent intent = new Intent(getActivity(), ShowEffectImage.class);
						intent.setData(cropSourceUri);
						// Deletion is offered only when another photo would remain, so the last
						// remaining photo can't be removed from that screen.
						if(dataList.size() > 1) {
							intent.putExtra("can_delete", true);
						}
						startActivity(intent);
					}
					else {
						doTakePhotoAction();
					}
				}
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				AzkHelper.showLog("onItemSelected: " + position);
				// Selecting the placeholder hides the form and opens the photo dialog instead of
				// loading fields.
				if(isFromDraft || position != gallery.getCount() - 1) {
					resetContent(position);
				}
				else {
					extraWrapperView.setVisibility(View.GONE);
					doTakePhotoAction();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		shopNameButton = (TextView) findViewById(R.id.where_text);
		shopNameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchShop.class);
				startActivityForResult(intent, REQUEST_CODE_SHOP);
			}
		});

		foodnameButton = (TextView) findViewById(R.id.foodname_text);
		foodnameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchFoodName.class);
				// When the selected item already has a shop, its id and name go to the food search
				// as "id" and "name".
				HashMap<String, String> dataHashMap = dataList.get(gallery.getSelectedItemPosition());
				String shopId = dataHashMap.get(DbMetaData.SHOP_ID);
				if(!TextUtils.isEmpty(shopId)) {
					intent.putExtra("id", shopId);
					intent.putExtra("name", dataHashMap.get(DbMetaData.SHOP_NAME));
				}
				startActivityForResult(intent, REQUEST_CODE_FOOD);
			}
		});

		foodPriceTextView = (EditText) findViewById(R.id.price_text);
		foodPriceTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int selectedItemPosition = gallery.getSelectedItemPosition();
				AzkHelper.showLog("selectedItemPosition: " + selectedItemPosition);
				// This skips the placeholder, whose position equals dataList.size(); with 2 photos
				// the placeholder sits at 2, and 2 <= 1 fails, so nothing is written.
				if(selectedItemPosition <= dataList.size() - 1) {
					HashMap<String, String> dataHashMap = dataList.get(selectedItemPosition);
					String price = foodPriceTextView.getText().toString();
					AzkHelper.showLog("save price: " + price);
					// This runs on every change, including the setText calls made by resetContent.
					dataHashMap.put(DbMetaData.FOOD_PRICE, price);
				}
			}
		});

		textEditText  = (EditText) findViewById(R.id.post_text);
		textEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int selectedItemPosition = gallery.getSelectedItemPosition();
				AzkHelper.showLog("selectedItemPosition: " + selectedItemPosition);
				// The same bound check as for the price keeps the placeholder position from
				// indexing past dataList.
				if(selectedItemPosition <= dataList.size() - 1) {
					HashMap<String, String> dataHashMap = dataList.get(gallery.getSelectedItemPosition());
					dataHashMap.put(DbMetaData.TEXT, textEditText.getText().toString());
				}
			}
		});
		
		toWeiboCheckBox = (CheckBox) findViewById(R.id.to_weibo);
		// Each change tells ActionService through a "true"/"false" string and stores the
		// preference that onResume reads; setChecked in onResume also fires this listener when it
		// changes the state.
		toWeiboCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AzkHelper.showLog("toWeiboCheckBox: " + isChecked);
				Intent startServiceIntent = new Intent(getActivity(), ActionService.class);
				startServiceIntent.putExtra( "weibo_sync_post", isChecked ? "true" : "false");
				startService(startServiceIntent);
				AzkHelper.setBooleanPref(getApplicationContext(), getString(R.string.pref_weibo_sync_post), isChecked);
			}
		});

		saveToDraftButton = findViewById(R.id.save_to_draft);
		saveToDraftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent startServiceIntent = new Intent(getActivity(), ActionService.class);
				// TO_WEIBO is stamped into every map before the whole list goes to ActionService
				// as the "draft" extra.
				setShareWeiboData();
				startServiceIntent.putExtra("draft", dataList);
				startService(startServiceIntent);
				// Only new posts get a toast; for example, 3 maps give the count message, while
				// re-saving an opened draft finishes silently.
				if(!isFromDraft) {
					int len = dataList.size();
					String toastString = "已保存到草稿箱";
					if(len > 1) {
						toastString = "共"+len+ "道美食，已保存到草稿箱";
					}
					AzkHelper.showToast(getApplicationContext(), toastString);
				}
				finish();
			}
		});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uploading needs a login; without one, only the login dialog is shown and nothing
				// is sent.
				if(LoginUtils.isLogin(getActivity())) {
					setShareWeiboData();
					int len = dataList.size();
					int selectedPosition = gallery.getSelectedItemPosition();
					boolean noError = true;
					// Every item needs a shop and a food name before anything is uploaded
					for(int i = 0; i < len; i++) {
						HashMap<String, String> postHashMap = dataList.get(i);
						// The loop stops at the first incomplete item and reports the shop first
						// when both fields are missing; that item is then selected so the form
						// shows it.
						if(postHashMap.get(DbMetaData.SHOP_NAME) == null || postHashMap.get(DbMetaData.FOOD_NAME) == null) {
							noError = false;
							if(postHashMap.get(DbMetaData.SHOP_NAME) == null) {
								AzkHelper.showToast(getActivity(), "我在哪儿还未选择", true);
							}
							else if(postHashMap.get(DbMetaData.FOOD_NAME) == null) {
								AzkHelper.showToast(getActivity(), "吃的什么还未选择", true);
							}
							selectedPosition = i;
							break;
						}
					}
					if(!noError) {
						gallery.setSelection(selectedPosition);
						return;
					}
					// Reached only when every item passed; each map starts its own UploadService
					// call as the "post_hashmap" extra.
					for(int i = 0; i < len; i++) {
						HashMap<String, String> postHashMap = dataList.get(i);
						AzkHelper.showLog("开始上传");
						Intent startServiceIntent = new Intent(getActivity(), UploadService.class);
						startServiceIntent.putExtra("post_hashmap", postHashMap);
						startService(startServiceIntent);
					}

					finish();
				}
				else {
					AzkHelper.showLoginDialog(v.getContext());
				}
			}
		});
	}
	/**
	 * Adds a cancel button that moves the selection off the placeholder to the last photo (count -
	 * 2). Touches outside don't dismiss the dialog, so it closes only through a button.
	 */
	@Override
	protected void doTakePhotoAction() {
		final AlertDialog.Builder builder = getAlertBuilder();
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(gallery.getCount() > 1) {
					gallery.setSelection(gallery.getCount() - 2);
				}
			}
		});
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Fills the four inputs from the map at position, showing tip strings for a missing shop or
	 * food name and empty text for a missing price or text. It also reshows the panel that
	 * selecting the placeholder hides.
	 */
	public void resetContent(int position) {

		extraWrapperView.setVisibility(View.VISIBLE);
		HashMap<String, String> dataHashMap = dataList.get(position);
		String shopName = dataHashMap.get(DbMetaData.SHOP_NAME);
		if(shopName == null) {
			shopName = foodshopTipsString;
		}
		shopNameButton.setText(shopName);

		String foodName = dataHashMap.get(DbMetaData.FOOD_NAME);
		if(foodName == null) {
			foodName = foodnameTipsString;
		}
		foodnameButton.setText(foodName);

		String foodPrice = dataHashMap.get(DbMetaData.FOOD_PRICE);
		AzkHelper.showLog("foodPrice: " + foodPrice);
		if(foodPrice == null) {
			foodPrice = "";
		}
		foodPriceTextView.setText(foodPrice);

		String text = dataHashMap.get(DbMetaData.TEXT);
		if(text == null) {
			text = "";
		}
		textEditText.setText(text);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A URI that matches an existing photo is either deleted (when "can_delete" is set) or
		// just refreshes the gallery; an unknown URI is appended as a new photo.
		Uri dataUri = intent.getData();
		if(dataUri != null) {
			int len = dataList.size();
			for(int i = 0; i < len; i++) {
				String imgPath = dataList.get(i).get(DbMetaData.IMAGE_PATH);
				if(imgPath.equals(dataUri.toString())) {
					if(intent.getBooleanExtra("can_delete", false)) {
						AzkHelper.showLog("delete photo");
						galleryAdapter.remove(i);
						// Removing the last photo moves the selection back one; with 3 photos,
						// deleting index 2 selects index 1.
						if(i == len - 1) {
							gallery.setSelection(i - 1);
						}
						resetContent(gallery.getSelectedItemPosition());
					}
					else {
						galleryAdapter.notifyDataSetChanged();
					}
					return;
				}
			}
			HashMap<String,String> dataHashMap = new HashMap<String,String>();
			dataHashMap.put(DbMetaData.IMAGE_PATH, dataUri.toString());
			galleryAdapter.add(dataHashMap);
			// A new photo inherits the shop of the previous one
			if(len > 0) {
				// len was taken before the add, so len - 1 is the previous last photo, not the new
				// one.
				HashMap<String, String> lastHashMap = dataList.get(len - 1);
				String shopName = lastHashMap.get(DbMetaData.SHOP_NAME);
				String shopId = lastHashMap.get(DbMetaData.SHOP_ID);
				dataHashMap.put(DbMetaData.SHOP_ID, shopId);
				dataHashMap.put(DbMetaData.SHOP_NAME, shopName);
			}
			// This loads the new photo's fields into the form without changing the gallery
			// selection.
			resetContent(dataList.size()-1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the placeholder is still selected, for example after
		// cancelling the camera, the selection goes back to the last photo. A draft has no placeholder.
		if(resultCode == RESULT_CANCELED) {
			int position = gallery.getSelectedItemPosition();
			if(!isFromDraft && position == gallery.getCount() - 1) {
				gallery.setSelection(gallery.getCount()-2);
			}
		}
		else {
			AzkHelper.showLog("requestCode: " + requestCode);
			// The handling below assumes a successful result carries data.
			switch(requestCode) {
			case REQUEST_CODE_SHOP:
				String shopId = data.getStringExtra(DbMetaData.SHOP_ID);
				String shopName = data.getStringExtra(DbMetaData.SHOP_NAME);
				AzkHelper.showLog(String.format("shop id: %s,  shop name: %s", shopId, shopName));
				shopNameButton.setText(""+shopName);
				int len = dataList.size();
				for(int i = 0; i < len; i++) {
					HashMap<String, String> dataHashMap = dataList.get(i);
					// The chosen shop fills every item that has no shop id, and it replaces the
					// selected item's shop. For example, with three photos where only the selected
					// #0 has a shop, all three end up with the new one.
					if(dataHashMap.get(DbMetaData.SHOP_ID) == null || i == gallery.getSelectedItemPosition()) {
						dataHashMap.put(DbMetaData.SHOP_ID, shopId);
						dataHashMap.put(DbMetaData.SHOP_NAME, shopName);
					}
				}
				break;
			case REQUEST_CODE_FOOD:
				String foodName = data.getStringExtra(DbMetaData.FOOD_NAME);
				AzkHelper.showLog(String.format("food name: %s", foodName));
				foodnameButton.setText(""+foodName);
				// A food name applies only to the selected item.
				HashMap<String, String> dataHashMap = dataList.get(gallery.getSelectedItemPosition());
				dataHashMap.put(DbMetaData.FOOD_NAME, foodName);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The sync row shows only with a Sina login; the checkbox then follows the stored
		// preference, which defaults to true.
		if(!LoginUtils.isSinaLogin(this)) {
			syncWrapperView.setVisibility(View.GONE);
			toWeiboCheckBox.setChecked(false);
		}
		else {
			syncWrapperView.setVisibility(View.VISIBLE);
			if(AzkHelper.getBooleanPref(getApplicationContext(), getString(R.string.pref_weibo_sync_post), true)) {
				toWeiboCheckBox.setChecked(true);
			}
			else {
				toWeiboCheckBox.setChecked(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A new post asks for confirmation before finishing, because its unsaved items are
		// dropped; a draft goes back directly.
		if(!isFromDraft) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name))
			.setMessage("确定取消美食分享")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("取消", null).show();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Copies the checkbox state as a "true"/"false" string into every map, so each upload or draft
	 * carries it.
	 */
	private void setShareWeiboData() {
		for(HashMap<String,String> hashMap : dataList)
			hashMap.put(DbMetaData.TO_WEIBO, toWeiboCheckBox.isChecked() ? "true" : "false");
	}
	/**
	 * Shows dataList as gallery cells; its add and remove change dataList directly and then
	 * notify, so the gallery and the list stay in step.
	 */
	private class GalleryAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.upload_image, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
			Uri imageUri;
			// The last slot shows the placeholder image unless in draft mode.
			if(isFromDraft || position != getCount() - 1) {
				imageUri  = Uri.parse(getItem(position));
			}
			else {
				imageUri = addUri;
			}
			// Every cell is square, using the upload_image dimension for both sides.
			int imageW = getResources().getDimensionPixelSize(R.dimen.upload_image);
			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(imageW, imageW);
			convertView.setLayoutParams(layoutParams);
			imageView.setImageURI(imageUri);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public String getItem(int position) {
			// Returns null for the placeholder position, which has no map.
			return position < dataList.size() ? dataList.get(position).get(DbMetaData.IMAGE_PATH) : null;
		}

		// Outside of draft mode the last item is the "add photo" placeholder
		@Override
		public int getCount() {
			return isFromDraft ? dataList.size() : dataList.size() + 1;
		}

		public void add(HashMap<String,String> dataHashMap) {
			dataList.add(dataHashMap);
			notifyDataSetChanged();
		}

		public void remove(int position) {
			dataList.remove(position);
			notifyDataSetChanged();
		}
	}
}
