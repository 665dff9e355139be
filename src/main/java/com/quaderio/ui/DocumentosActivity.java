/*
 * Lets a driver attach one photo per required document, taken with the camera or picked from the
 * gallery, and upload them to the driver's Parse record. On create it shows the face-photo row
 * plus the rows named by the app's driver-documents list, records each name in documentStatus as
 * false, and fetches the record so that a bad session or a missing object sends the user to a
 * login screen. Tapping a row sets selectedImage and offers camera or gallery; onActivityResult
 * turns the returned uri into a 64x64 thumbnail, keeps the uri as the view's tag and marks that
 * name true. Sending checks that every name is true, re-encodes each tagged image as JPEG into a
 * ParseFile, saves the files in UploadTask and then saves the record. selectedImage, photoUri and
 * documentStatus carry state between these steps, and selectedImage must be set before an image
 * result arrives.
 */
package com.quaderio.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mobapps.driver.flow.R;
import com.quaderio.MainActivity;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppConstants;
import com.quaderio.utils.AppUtils;
import com.quaderio.utils.DebouncedClickListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Relies on MasterActivity for setContentViewWithNavBar, getApp() and the app field used for
 * toasts, and reports 0 through getCurrentNavId.
 */
public class DocumentosActivity extends MasterActivity {
	
	/**
	 * JPEG quality on the 0 to 100 scale used by readImageBytes when each image is re-encoded for
	 * upload; a low value keeps the uploaded files small at the cost of detail.
	 */
	private static final int JPEG_QUALITY = 20;
    /**
     * Request codes must differ from one another, since onActivityResult and
     * onRequestPermissionsResult tell the flows apart only by these numbers.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 102;
    private static final int REQUEST_PICK_IMAGE = 103;
    /**
     * Results returned under this code are ignored by onActivityResult, as the login screen
     * returns no image.
     */
    private static final int REQUEST_LOGIN = 17;
    private static final int CAMERA_PERMISSION_REQUEST = 101;
    /**
     * Static and not final, yet it is used like the other request codes: requestStoragePermission
     * sends it and onRequestPermissionsResult matches it.
     */
    private static int storagePermissionRequest = 404;

    /**
     * Shared by UploadTask, which shows and updates it, and onDestroy, which dismisses it if it is
     * still on screen.
     */
    private ProgressDialog progressDialog = null;

    /**
     * selectedImage is the thumbnail view of the row the user last tapped; onActivityResult reads
     * its id to learn which document an image belongs to.
     */
    private ImageView selectedImage, fotoImage, cnhImage, alvaraImage, documentoImage, residenciaImage, antecedentesImage, seguroImage;
    /**
     * Static, so its value is shared by every instance of the activity; it is true when the last
     * source chosen was the camera.
     */
    private static boolean usingCamera = false;

    /**
     * For a capture this is the FileProvider uri the camera writes into; for a gallery pick it is
     * replaced by the uri the picker returns.
     */
    private Uri photoUri;
    /**
     * Set by createImageFile to the capture file's absolute path; decodeScaledPhoto decodes from
     * this path.
     */
    private String currentPhotoPath;

    /**
     * A reference to the driver's object in the AppConstants.taxistaLabel class, built from the
     * session's driver id; it is fetched on create and built afresh for each upload attempt.
     */
    private ParseObject parseDocument;

    /**
     * Row containers, made visible by showRequiredLayouts only when the backend list names their
     * document.
     */
    private LinearLayout alvaraLayout, cnhLayout, documentoLayout, residenciaLayout, antecedentesLayout, seguroLayout;

    /**
     * Map containing the needed docs as keys and whether an image has been selected for each (initially false)
     * The string is the name of the image file (i.e. "alvara", "cnh")
     */
    private Map<String, Boolean> documentStatus = new HashMap<>();

    /**
     * Views must be found before showRequiredLayouts runs, because it changes the visibility of
     * these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.documentos_activity);
        AppUtils.logEvent("open_activity", this);

        // Shown on every creation, including after a rotation.
        Toast.makeText(getBaseContext(), getResources().getString(R.string.use_wifi), Toast.LENGTH_LONG).show();

        // set FotoRosto visible always
        LinearLayout rostoLayout = (LinearLayout)findViewById(R.id.relative_foto_rosto);
        rostoLayout.setVisibility(View.VISIBLE);

        // fetch views by Id
        alvaraLayout = (LinearLayout)findViewById(R.id.relative_alvara);
        cnhLayout = (LinearLayout)findViewById(R.id.relative_cnh);
        antecedentesLayout = (LinearLayout)findViewById(R.id.relative_antecedentes);
        documentoLayout = (LinearLayout)findViewById(R.id.relative_documento_moto);
        residenciaLayout = (LinearLayout)findViewById(R.id.relative_residencia);
        seguroLayout = (LinearLayout)findViewById(R.id.relative_seguro);

        fotoImage = (ImageView) findViewById(R.id.upload_media_foto);
        cnhImage = (ImageView) findViewById(R.id.upload_media_cnh);
        alvaraImage = (ImageView) findViewById(R.id.upload_media_alvara);
        documentoImage = (ImageView) findViewById(R.id.upload_media_documento);
        residenciaImage = (ImageView) findViewById(R.id.upload_media_residencia);
        antecedentesImage = (ImageView) findViewById(R.id.upload_media_antecedentes);
        seguroImage = (ImageView) findViewById(R.id.upload_media_seguro);


        findViewById(R.id.btEnviar).setOnClickListener(sendClickListener);

        // set content clickable
        rostoLayout.setOnClickListener(layoutClickListener);
        alvaraLayout.setOnClickListener(layoutClickListener);
        cnhLayout.setOnClickListener(layoutClickListener);
        documentoLayout.setOnClickListener(layoutClickListener);
        residenciaLayout.setOnClickListener(layoutClickListener);
        antecedentesLayout.setOnClickListener(layoutClickListener);
        seguroLayout.setOnClickListener(layoutClickListener);

        // show layouts that are needed
        showRequiredLayouts();

        // Asked for at start so gallery images can be read later; the answer is handled in
        // onRequestPermissionsResult.
        requestStoragePermission();

        // createWithoutData only holds the id; fetchInBackground below loads the fields and checks
        // that the object and the session are still valid.
        parseDocument = ParseObject.createWithoutData(AppConstants.taxistaLabel, getApp().getSession().getDriverId());

        // The fetch runs on a fresh start or when no user is logged in; a recreated activity with
        // a current user skips it.
        if (savedInstanceState == null || ParseUser.getCurrentUser() == null) {
            parseDocument.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e != null) {
                        // Only these two error codes log the user out and ask for a new login; any
                        // other error is ignored and the screen stays usable.
                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN || e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            ParseUser.logOutInBackground();

                            AlertDialog.Builder builder = new AlertDialog.Builder(DocumentosActivity.this);
                            // Not cancelable, so the only way forward is the login screen.
                            builder.setCancelable(false);
                            builder.setTitle(getString(R.string.login_again));
                            builder.setMessage(getString(R.string.login_documentos));
                            builder.setPositiveButton(R.string.bt_prosseguir,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            Intent it = new Intent(DocumentosActivity.this, LoginTempActivity.class);
                                            // Started for a result under REQUEST_LOGIN so
                                            // onActivityResult can tell this return apart and
                                            // ignore it.
                                            startActivityForResult(it, REQUEST_LOGIN);
                                        }
                                    });
                            builder.show();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera app writes to photoUri, and the activity may be recreated before the result
        // arrives. The uri and the chosen document's view are kept in the bundle so
        // onActivityResult can still place the capture.
        outState.putParcelable("uri", photoUri);
        // View.NO_ID marks that no row was tapped yet; on restore, findViewById with NO_ID finds
        // no view and selectedImage stays null.
        outState.putInt("selectedImage", selectedImage == null ? View.NO_ID : selectedImage.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring photoUri lets a camera result that arrives after recreation still find the
        // file the camera wrote.
        photoUri = savedInstanceState.getParcelable("uri");
        selectedImage = (ImageView) findViewById(savedInstanceState.getInt("selectedImage", View.NO_ID));
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void requestStoragePermission() {
        // Before API 23 the permission is granted at install, so the runtime request is only made
        // from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequest);
            }
        }
    }

    /**
     * Show the layouts that are required by the app backend
     */
    private void showRequiredLayouts() {
        // always ask for foto
        documentStatus.put("foto", false);

        // A null list leaves only the face photo required. Each name is lower-cased, so "CNH" and
        // "cnh" match the same row. Example: ["CNH", "alvara"] gives documentStatus {foto:false,
        // cnh:false, alvara:false} and shows the cnh and alvara rows; a repeated name overwrites
        // its entry, so it counts once.
        JSONArray docsList = app.getAppHelper().getDriverDocuments();
        if (docsList != null) {
            String name;
            for (int i = 0; i < docsList.length(); i++) {
                try {
                    name = docsList.getString(i);
                    // Every name gets a false entry, whether or not it matches one of the six row
                    // cases below.
                    documentStatus.put(name.toLowerCase(), false);
                    switch (name.toLowerCase()) {
                        case "cnh":
                            cnhLayout.setVisibility(View.VISIBLE);
                            break;
                        case "alvara":
                            alvaraLayout.setVisibility(View.VISIBLE);
                            break;
                        case "residencia":
                            residenciaLayout.setVisibility(View.VISIBLE);
                            break;
                        case "antecedentes":
                            antecedentesLayout.setVisibility(View.VISIBLE);
                            break;
                        case "documento":
                            documentoLayout.setVisibility(View.VISIBLE);
                            break;
                        case "seguro":
                            seguroLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is called first so MasterActivity sees every result before this screen handles it.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick leaves the previous image and status unchanged. The login
        // screen's result carries no image.
        if (resultCode != RESULT_OK || requestCode == REQUEST_LOGIN) {
            return;
        }
        String propertyName;
        // The tapped row's thumbnail id decides the document name; an id with no case returns
        // without changing anything.
        switch (selectedImage.getId()) {
            case R.id.upload_media_alvara:
                propertyName = "alvara";
                break;
            case R.id.upload_media_cnh:
                propertyName = "cnh";
                break;
            case R.id.upload_media_antecedentes:
                propertyName = "antecedentes";
                break;
            case R.id.upload_media_documento:
                propertyName = "documento";
                break;
            case R.id.upload_media_residencia:
                propertyName = "residencia";
                break;
            case R.id.upload_media_seguro:
                propertyName = "seguro";
                break;
            case R.id.upload_media_foto:
                propertyName = "foto";
                break;
            default:
                return;
        }

        // a camera capture already wrote to photoUri; a gallery pick returns its own uri
        if (requestCode == REQUEST_PICK_IMAGE) {
            photoUri = data.getData();
        }

        // The whole image is decoded and then cut down to a 64x64 thumbnail; extractThumbnail
        // scales and crops around the centre, so a 4000x3000 photo becomes a centred square of the
        // scene.
        try {
            if (photoUri != null) {
                InputStream input = getContentResolver().openInputStream(photoUri);
                Bitmap bmp = BitmapFactory.decodeStream(input);
                input.close();
                Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bmp, 64, 64);
                // Software layer for this view before the new bitmap is set.
                selectedImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                selectedImage.setImageBitmap(thumbImage);
                // The uri is kept in the tag because uploadDocuments reads the full image again
                // from it; the thumbnail is only for display.
                selectedImage.setTag(photoUri);
                // Marked true only after the image decoded, so a failed read leaves the document
                // still counted as missing.
                documentStatus.put(propertyName, true);
            } else {
                Toast.makeText(app, getString(R.string.error_getting_image), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // An unreadable uri is logged and leaves the previous thumbnail and status unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Show alert dialog to select choose whether to take a photo or pick a picture from gallery
     */
    public void showImageSourceDialog() {
        // Item 0 of input_image_options is the camera; any other item opens the gallery. Without
        // camera permission the request is made first, and onRequestPermissionsResult launches the
        // camera once it is granted.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.select_an_option));
        builder.setItems(R.array.input_image_options,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        usingCamera = (which == 0);
                        if (usingCamera) {
                            if (!hasCameraPermission()) {
                                ActivityCompat.requestPermissions(DocumentosActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                            } else {
                                launchCamera();
                            }
                        } else {
                            // ACTION_PICK on external images returns the chosen image's uri in the
                            // result data, read under REQUEST_PICK_IMAGE.
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(galleryIntent, REQUEST_PICK_IMAGE);
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.bt_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Checked before each capture, since the user can revoke the permission at any time.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Validate if all the docs needed have been added and set the upload drawable
     * for the docs that aren't present
     *
     * @return true if there isn't any missing doc
     */
    private boolean validateDocuments() {
        // Starts true and becomes false on the first entry still false, so the result is true only
        // when every entry in documentStatus is true. Example: {foto:true, cnh:false} resets the
        // cnh view to the upload icon, clears its tag and returns false.
        boolean isAllSelected = true;
        // check if any of the documents has no image selected
        for (Map.Entry<String, Boolean> entry : documentStatus.entrySet()) {
            if (!entry.getValue()) {
                switch (entry.getKey()) {
                    case "foto":
                        fotoImage.setImageResource(R.drawable.ic_action_upload);
                        // Clearing the tag keeps the view's state matching its status, so
                        // uploadDocuments reads no uri from it.
                        fotoImage.setTag(null);
                        break;
                    case "alvara":
                        alvaraImage.setImageResource(R.drawable.ic_action_upload);
                        alvaraImage.setTag(null);
                        break;
                    case "cnh":
                        cnhImage.setImageResource(R.drawable.ic_action_upload);
                        cnhImage.setTag(null);
                        break;
                    case "documento":
                        documentoImage.setImageResource(R.drawable.ic_action_upload);
                        documentoImage.setTag(null);
                        break;
                    case "residencia":
                        residenciaImage.setImageResource(R.drawable.ic_action_upload);
                        residenciaImage.setTag(null);
                        break;
                    case "antecedentes":
                        antecedentesImage.setImageResource(R.drawable.ic_action_upload);
                        antecedentesImage.setTag(null);
                        break;
                }
                isAllSelected = false;
            }
        }

        return isAllSelected;
    }

    /**
     * Upload the selected documents to the Parse server
     */
    private void uploadDocuments() {
        // Uploading starts only after validation, so every entry in documentStatus is true by the
        // time files are built.
        if (validateDocuments()) {
            // A new reference is built on each attempt, so columns put during an earlier attempt
            // are not carried into this one.
            parseDocument = ParseObject.createWithoutData(AppConstants.taxistaLabel, getApp().getSession().getDriverId());
            List<ParseFile> filesList = new ArrayList<>();
            for (Map.Entry<String, Boolean> entry : documentStatus.entrySet()) {
                String name = entry.getKey();
                // The column defaults to the document name; three names map to longer column
                // names. Example: "residencia" uses column comprovante_residencia and the file
                // comprovante_residencia.jpg.
                String column = entry.getKey();
                ImageView image;
                switch (name) {
                    case "cnh":
                        image = cnhImage;
                        break;
                    case "foto":
                        image = fotoImage;
                        break;
                    case "seguro":
                        image = seguroImage;
                        break;
                    case "alvara":
                        image = alvaraImage;
                        break;
                    case "documento":
                        image = documentoImage;
                        column = "documento_moto";
                        break;
                    case "residencia":
                        image = residenciaImage;
                        column = "comprovante_residencia";
                        break;
                    case "antecedentes":
                        image = antecedentesImage;
                        column = "antecedentes_criminais";
                        break;
                    // An entry whose name has no case here returns from the whole method, so no
                    // file is saved and no message is shown.
                    default:
                        return;
                }
                // Only views holding a uri tag produce a file; the same ParseFile is put on the
                // record and queued for upload.
                if (image != null && image.getTag() != null) {
                    ParseFile parseFile = new ParseFile(column + ".jpg", readImageBytes((Uri) image.getTag()));
                    parseDocument.put(column, parseFile);
                    filesList.add(parseFile);
                }
            }

            // Files are passed in the HashMap's iteration order, which has no set order.
            new UploadTask().execute(filesList.toArray(new ParseFile[filesList.size()]));
        } else {
            showRequiredDocsMessage();
        }
    }

    /**
     * Read the image bytes array from Uri
     * @param uri URI of the image to read
     */
    private byte[] readImageBytes(Uri uri) {
        // MediaStore loads the full-size bitmap from the uri and it is re-encoded as JPEG at
        // JPEG_QUALITY. Any exception is logged and null is returned instead of bytes.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
            byte[] result = bos.toByteArray();
            bos.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Show the error meesage of documents required
     */
    private void showRequiredDocsMessage() {
        // Shows required_docs_message through AppUtils with the two given colours.
        AppUtils.showMessage(this, getString(R.string.required_docs_message),
                ContextCompat.getColor(getBaseContext(), R.color.holo_red_dark),
                ContextCompat.getColor(getBaseContext(), R.color.black));
    }

    /**
     * Upload the document files and then save them at the taxista profile
     *
     */
    public class UploadTask extends AsyncTask<ParseFile, String, Boolean> {
        /**
         * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
         * thread. Each file is saved before the record is saved, so the record refers only to
         * files already stored on the server.
         */
        private List<String> uploadedFileNames;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new list for each run, so names saved in an earlier run do not count toward this
            // one.
            uploadedFileNames = new ArrayList<>();
            progressDialog = ProgressDialog.show(DocumentosActivity.this,
                    "Aguarde", "Enviando arquivos", true);
        }

        @Override
        protected Boolean doInBackground(ParseFile... files) {
            int docAmount = files.length;
            for (ParseFile file : files) {
                try {
                    // Shows the file name up to its first dot before the save starts, e.g.
                    // "cnh.jpg" shows as "cnh".
                    publishProgress(file.getName().substring(0, file.getName().indexOf(".")));
                    // A blocking save; this is allowed only because doInBackground runs off the UI
                    // thread.
                    file.save();
                    uploadedFileNames.add(file.getName());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Success means every file saved. Example: 3 files with one ParseException gives 2 !=
            // 3, so false, the error dialog shows and the record is not saved.
            return uploadedFileNames.size() == docAmount;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed before the record save starts; the save callback dismisses it a second
            // time.
            progressDialog.dismiss();
            if (result) {
                // The record, holding the new file columns, is saved only after every file upload
                // succeeded.
                parseDocument.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        progressDialog.dismiss();
                        if (e == null) {
                            showUploadSuccessDialog();
                        } else {
                            e.printStackTrace();
                            showUploadErrorDialog();
                        }
                    }
                });
            } else {
                showUploadErrorDialog();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread with the text published before each file's save.
            progressDialog.setMessage("Enviando " + values[0]);
        }
    }

    /**
     * Show Alert Dialog with error message
     */
    private void showUploadErrorDialog() {
        // Try again runs uploadDocuments once more, which re-validates and re-reads every image;
        // try later goes back to MainActivity.
        new AlertDialog.Builder(DocumentosActivity.this)
                .setTitle(getString(R.string.error_uploading_docs))
                .setMessage(getString(R.string.error_uploading_docs_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uploadDocuments();
                    }
                })
                .setNegativeButton(getString(R.string.try_again_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(DocumentosActivity.this, MainActivity.class);
                        // CLEAR_TOP removes the activities above an existing MainActivity in the
                        // task instead of stacking a new one on top.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Show Alert Dialog with success message and log the user out
     */
    private void showUploadSuccessDialog() {
        // Not cancelable, so the user must press OK, which ends the signup session before leaving.
        new AlertDialog.Builder(DocumentosActivity.this)
                .setTitle(getString(R.string.success_uploading_docs))
                .setMessage(getString(R.string.cadastro_sucesso))
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The session is marked logged out with the signup-complete action set
                        // before the Parse logout and the move to MainActivity.
                        getApp().getSession().setLoggedIn(false);
                        getApp().getSession().setSignupCompleteAction(true);
                        ParseUser.logOutInBackground();

                        Intent it = new Intent(DocumentosActivity.this, MainActivity.class);
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(it);
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back always leads to MainActivity with CLEAR_TOP instead of just
        // finishing this screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == storagePermissionRequest) {
            // A denied or dismissed storage request is asked again straight away, unless the denial
            // is final (the system would answer it at once, without end).
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestStoragePermission();
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // Only a grant launches the camera; a denial or dismissal does nothing, and the user
            // can tap the row again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                usingCamera = true;
                launchCamera();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress window from outliving its activity if it is destroyed
        // during an upload.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }

    /**
     * Event to handle the click on the send button
     */
    private View.OnClickListener sendClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            AppUtils.logEvent("send_documents", DocumentosActivity.this);
            uploadDocuments();
        }
    };

    private View.OnClickListener layoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped row container's id chooses its thumbnail view; selectedImage must be set
            // before the dialog, because the later image result reads it.
            switch (view.getId()) {
                case R.id.relative_alvara:
                    selectedImage = alvaraImage;
                    break;
                case R.id.relative_cnh:
                    selectedImage = cnhImage;
                    break;
                case R.id.relative_antecedentes:
                    selectedImage = antecedentesImage;
                    break;
                case R.id.relative_documento_moto:
                    selectedImage = documentoImage;
                    break;
                case R.id.relative_residencia:
                    selectedImage = residenciaImage;
                    break;
                case R.id.relative_seguro:
                    selectedImage = seguroImage;
                    break;
                case R.id.relative_foto_rosto:
                    selectedImage = fotoImage;
                    break;
                // Clicks from any other view return without opening the source dialog.
                default:
                    return;
            }

            showImageSourceDialog();
        }
    };

    private void launchCamera() {
        // resolveActivity returns null when no app can take the capture, and then nothing happens.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                // The file is created empty in the app's private files dir before the capture;
                // FileProvider exposes it as a content uri the camera app may write to.
                File photoFile = createImageFile();
                if (photoFile != null) {
                    // the camera app writes the photo to this uri
                    photoUri = FileProvider.getUriForFile(this, "com.mobapps.driver.flow.fileprovider", photoFile);
                    // With EXTRA_OUTPUT set the full-size photo goes to photoUri, and the result
                    // data need not carry a uri, which is why onActivityResult keeps photoUri for
                    // captures.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(app, getString(R.string.error_creating_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the capture at currentPhotoPath scaled down toward the view's size, reading only the
     * bounds first so the full bitmap is not loaded twice.
     */
    private Bitmap decodeScaledPhoto(ImageView destinationView) {
        // Get the dimensions of the View
        int targetW = destinationView.getWidth();
        int targetH = destinationView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        return BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = this.getFilesDir();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the photo can be decoded later
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }
}
