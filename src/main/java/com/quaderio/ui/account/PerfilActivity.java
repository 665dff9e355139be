/*
 * Shows the logged-in driver's profile, loaded from the "Taxista" class, and lets the driver edit
 * the vehicle fields and profile photo and save them back. onResume calls loadProfile, which
 * fetches the record by the session's driver id and hands it to populateFields; the fetched object
 * is kept in driverObject and is the one that saveProfile changes and saves. The edit button
 * switches between view and edit mode. A new photo comes from the camera or the gallery, after any
 * needed permission request, through onActivityResult, which keeps the bitmap in the image view's
 * tag until saveProfile uploads it.
 */
package com.quaderio.ui.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PerfilActivity extends MasterActivity {

	private EditText nameField, emailField, phoneField, plateField, modelField, yearField, licenseField;
	private boolean editing = false, photoChanged = false;
	/**
	 * Set just before each camera or gallery launch, and read in onActivityResult to decide how to
	 * pull the image out of the returned intent.
	 */
	private static boolean fromCamera;
	private androidx.fragment.app.DialogFragment dialogFragment;
	private TextView changePhotoText, driverIdText;
	/**
	 * Request code of both the camera and the gallery; onActivityResult tells them apart by
	 * fromCamera.
	 */
	private static final int REQUEST_IMAGE = 10;
	private Button editButton, secondaryButton;
	private RelativeLayout changePhotoLayout;
	private ProgressDialog progressDialog;
	private ParseObject driverObject;
	private ImageView profilePhoto;
	private LinearLayout profileLayout;
	private ProgressBar loadingBar;
	private CustomApplication customApplication;


	/**
	 * Request code for the storage permission prompt, matched in onRequestPermissionsResult to
	 * resume the gallery pick.
	 */
	private static int REQUEST_STORAGE_PERMISSION = 404;
	private static final int REQUEST_CAMERA_PERMISSION = 101 ;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentViewWithNavBar(R.layout.perfil_fragment);

		AppUtils.logEvent("open_activity", this);
		customApplication = (CustomApplication) getApplication();

		nameField = findViewById(R.id.editNome);
		emailField = findViewById(R.id.editEmail);
		phoneField = findViewById(R.id.editCelular);
		yearField = findViewById(R.id.textAno);
		modelField = findViewById(R.id.textModeloMoto);
		plateField = findViewById(R.id.textPlaca);
		licenseField = findViewById(R.id.numeroAlvara);
		editButton = findViewById(R.id.btEditData);

		changePhotoLayout = findViewById(R.id.viewChangePhoto);
		changePhotoText = findViewById(R.id.textChangePhoto);
		driverIdText = findViewById(R.id.idDriver);

		changePhotoLayout.setOnClickListener(changePhotoClickListener);
		changePhotoLayout.setEnabled(false);

		nameField.setEnabled(false);
		emailField.setEnabled(false);
		phoneField.setEnabled(false);
		yearField.setEnabled(false);
		modelField.setEnabled(false);
		plateField.setEnabled(false);
		licenseField.setEnabled(false);

		profilePhoto = findViewById(R.id.fotoMototaxista);
		loadingBar = findViewById(R.id.progressBar);
		profileLayout = findViewById(R.id.viewPerfil);

		editButton.setOnClickListener(editClickListener);

		// With vehicle data locked the edit button is gone and editing is forced to true, so
		// saveProfile's guard lets onActivityResult save a new photo at once; the text fields stay
		// disabled because updateFieldsEnabled is never called on this path.
		if(customApplication.getAppHelper().isVehicleDataLocked()){
			editButton.setVisibility(View.GONE);
			findViewById(R.id.cant_edit_info).setVisibility(View.VISIBLE);
            editing=true;
		}

		setupToolbar();
	}

	/**
	 * Toggles edit mode: pressing in edit mode saves first, while editing is still true so
	 * saveProfile's guard passes, then goes back to view mode.
	 */
	private View.OnClickListener editClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			AppUtils.logEvent("edit_profile", PerfilActivity.this);

			if(editing){
				saveProfile();
				editButton.setText(getString(R.string.bt_editar));
				editButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_create_black_24dp, 0, 0, 0);

				editing = false;
				changePhotoLayout.setEnabled(false);
				changePhotoText.setVisibility(View.GONE);
				updateFieldsEnabled();
			}else{
				editButton.setText(getString(R.string.bt_salvar));
				editButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_black_24dp, 0, 0, 0);
				changePhotoLayout.setEnabled(true);
                changePhotoText.setVisibility(View.VISIBLE);
				editing = true;
				updateFieldsEnabled();
			}
		}
	};

	private View.OnClickListener changePhotoClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			showPhotoOptions();
		}
	};

	/**
	 * Does nothing until the driver has loaded and edit mode is on. Only a whole number in the
	 * year field is saved.
	 */
	private void saveProfile(){
		if(editing && driverObject != null){
			ProgressDialog dialog = ProgressDialog.show(this, "Aguarde", "Salvando informações", true);

			if(!licenseField.getText().toString().matches("")){
				driverObject.put(AppConstants.permitNumber, licenseField.getText().toString());
			}

			driverObject.put(AppConstants.plate, plateField.getText().toString());
			driverObject.put(AppConstants.motorcycleModel, modelField.getText().toString());
			// A year field that holds no number (empty, or "null" for a record without a year)
			// keeps the stored year.
			if(yearField.getText().toString().matches("\\d+")){
				driverObject.put(AppConstants.year, Integer.valueOf(yearField.getText().toString()));
			}

			if(photoChanged){

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                // The tag holds the bitmap set in onActivityResult; photoChanged is cleared only
                // when a bitmap was actually there.
                if(profilePhoto.getTag() != null){
                	Bitmap photoB = (Bitmap) profilePhoto.getTag();

					photoB.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
					byte[] byteArray = byteArrayOutputStream.toByteArray();

					ParseFile file = new ParseFile("foto.jpg", byteArray);
					// The file upload starts here, and the object save below starts without
					// waiting for it to finish.
					file.saveInBackground();

					try{
						byteArrayOutputStream.close();
					}catch(Exception e){
						e.printStackTrace();
					}

					driverObject.put("foto", file);

					photoChanged = false;
                }
			}

			// The dialog is dismissed on success and failure alike; on failure the edited values
			// stay in driverObject.
			driverObject.saveInBackground(new SaveCallback(){
				@Override
				public void done(ParseException e){
					dialog.dismiss();

					if(e != null){
						Toast.makeText(PerfilActivity.this, "Ops, ocorreu algum problema ao tentar salvar as informações", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(PerfilActivity.this, "Informações atualizadas com sucesso!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}


	/**
	 * Only the four vehicle and permit fields follow edit mode; name, email and phone stay
	 * disabled from onCreate.
	 */
	private void updateFieldsEnabled(){
		licenseField.setEnabled(editing);
		plateField.setEnabled(editing);
		modelField.setEnabled(editing);
		yearField.setEnabled(editing);
	}

	@Override
	public int getCurrentNavId(){
		return 0;
	}

	@Override
	public void onResume(){
		super.onResume();

		// The profile is loaded only while no record is held, so coming back from the camera or
		// gallery does not reload it and overwrite the newly chosen photo; a failed load is
		// retried on the next resume.
		if(driverObject == null){
			loadProfile();
		}
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	public void loadProfile(){
		String driverId = getApp().getSession().getDriverId();

		loadingBar.setVisibility(View.VISIBLE);
		profileLayout.setVisibility(View.GONE);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Taxista");

        // Only these fields are fetched, which are the ones populateFields and saveProfile use.
        ArrayList<String> keys = new ArrayList<>();
		keys.add(AppConstants.email);
		keys.add(AppConstants.name);
		keys.add(AppConstants.photo);
		keys.add(AppConstants.cellphone);
		keys.add(AppConstants.permitNumber);
		keys.add(AppConstants.regularized);
		keys.add(AppConstants.plate);
		keys.add(AppConstants.motorcycleModel);
		keys.add(AppConstants.year);

		query.selectKeys(keys);

		// On an error the spinner stays visible and the profile layout stays hidden, with no
		// message shown.
		query.getInBackground(driverId, new GetCallback<ParseObject>(){
			@Override
			public void done(ParseObject object, ParseException e){
				if(e == null){
					driverObject = object;
					populateFields();
					loadingBar.setVisibility(View.GONE);
					profileLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void populateFields(){
		emailField.setText(driverObject.getString(AppConstants.email));
		nameField.setText(driverObject.getString(AppConstants.name));
		phoneField.setText(driverObject.getString(AppConstants.cellphone));
		plateField.setText(driverObject.getString(AppConstants.plate));
		modelField.setText(driverObject.getString(AppConstants.motorcycleModel));
		yearField.setText(String.valueOf(driverObject.getNumber(AppConstants.year)));
		driverIdText.setText(driverObject.getObjectId());

		// The copy button puts the record's object id on the clipboard as plain text.
		findViewById(R.id.copyButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("IdDriver", driverObject.getObjectId());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(PerfilActivity.this, getString(R.string.copied_successfully), Toast.LENGTH_SHORT).show();
			}
		});

		// The license field is shown only when the driver is regularized and has a permit number;
		// otherwise its whole container is hidden.
		if(driverObject.getBoolean(AppConstants.regularized)){
			if(driverObject.getString(AppConstants.permitNumber) != null){
				licenseField.setText(driverObject.getString(AppConstants.permitNumber));
			}else{
				hideLicenseField();
			}
		}else{
			hideLicenseField();
		}


		try{
			// fetchIfNeeded blocks the calling thread and may throw ParseException, caught below;
			// only the photo bytes are then loaded in the background and decoded in the callback.
			ParseFile file = driverObject.fetchIfNeeded().getParseFile(AppConstants.photo);
			if(file != null){
				file.getDataInBackground(new GetDataCallback(){
					@Override
					public void done(byte[] data, ParseException e){
						if(e == null){
							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							profilePhoto.setImageBitmap(bitmap);
						}
					}
				});
			}
		}catch(ParseException e){
			e.printStackTrace();
		}


	}

	public void showPhotoOptions(){

		// Index 0 opens the camera and index 1 the gallery, matching the item checks in the
		// listener.
		final String[] items = {"Tirar foto", "Escolher da galeria"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final PerfilActivity activity = PerfilActivity.this;

		builder.setCancelable(false);
		builder.setTitle("Select your option:");
		builder.setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item){
				if(item == 0){
					// Without the camera permission only the request is made;
					// onRequestPermissionsResult launches the camera if it is granted.
					if (ContextCompat.checkSelfPermission(PerfilActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
						// Permission is not granted
						ActivityCompat.requestPermissions(activity,
								new String[]{android.Manifest.permission.CAMERA},
								 REQUEST_CAMERA_PERMISSION);
					}else{

						fromCamera = true;
						Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, REQUEST_IMAGE);
					}

				}

				if(item == 1){
					Intent loadIntent;

					// Runtime permissions exist only from API 23; older versions open the gallery
					// directly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

						if (ContextCompat.checkSelfPermission(getBaseContext(),
								android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
										REQUEST_STORAGE_PERMISSION);
							}
						}else{
							fromCamera = false;

							loadIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(loadIntent, REQUEST_IMAGE);
						}
					}else{
						fromCamera = false;

						loadIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(loadIntent, REQUEST_IMAGE);
					}
				}
			}
		});

		builder.setNegativeButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});

		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode){

			case REQUEST_IMAGE:
				// A null data intent, as when the picker is closed without a choice, skips all
				// handling.
				if(requestCode == REQUEST_IMAGE && data != null){
					Bitmap bm = null;
					try {

						if(!fromCamera){
							Uri imgUri = data.getData();
							bm = AppUtils.adjustBitmap(this, MediaStore.Images.Media.getBitmap(this.getContentResolver(), imgUri));
						}else{

							// The camera returns only a small bitmap in the "data" extra; if it is
							// missing, bm stays null and a null image and tag are set, which
							// saveProfile then skips.
							if (data.hasExtra("data")) {
								bm = data.getParcelableExtra("data");
								bm = AppUtils.adjustBitmap(this, bm);
							}
						}

						profilePhoto.setImageBitmap(bm);
						profilePhoto.setTag(bm);
						photoChanged = true;

						// Locked profiles have no save button, so the new photo is saved straight
						// away.
						if(customApplication.getAppHelper().isVehicleDataLocked()){
							saveProfile();
						}

					} catch (IOException e) {
						Toast.makeText(this, getString(R.string.error_getting_image), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				}
				break;
		}
	}

	/**
	 * Hides the field's parent view, so anything laid out beside the field goes with it.
	 */
	private void hideLicenseField(){
		((View)licenseField.getParent()).setVisibility(View.GONE);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static int pendingCount;
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {

		// A grant resumes the gallery pick the user chose; a denial does nothing.
		if (requestCode == REQUEST_STORAGE_PERMISSION){

			if (grantResults.length > 0 && grantResults[0]
					== PackageManager.PERMISSION_GRANTED)
			{

				fromCamera = false;


				Intent loadIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(loadIntent, REQUEST_IMAGE);



			}

		}

		// A grant resumes the camera capture that was waiting for the permission.
		if (requestCode == REQUEST_CAMERA_PERMISSION){

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				fromCamera = true;

				Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(cameraIntent, REQUEST_IMAGE);

			}
			return;
		}

	}
}
