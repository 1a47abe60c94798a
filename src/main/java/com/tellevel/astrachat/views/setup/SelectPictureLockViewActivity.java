package com.tellevel.astrachat.views.setup;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.tellevel.astrachat.views.PointedImageView;
import com.tellevel.astrachat.views.ViewActivityBase;

import com.melreno.astrachat.AppResources;
import com.melreno.astrachat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import unnamed.ExecutableCommand;
import unnamed.FloatPoint;
import unnamed.ParameterizedCommand;
import unnamed.SaveRouteState;
import unnamed.ValueProvider;

/**
 * Sets the picture lock: pick a picture, tap the secret point, tap it again to confirm, then the lock is saved.
 * Command meanings follow SaveRouteScreen: the back command saves a confirmed lock, the save command leaves.
 */
public class SelectPictureLockViewActivity extends ViewActivityBase {
    private static final int PICK_IMAGE = 25175;

    private SaveRouteState model;
    private ExecutableCommand saveCommand;
    private ExecutableCommand backCommand;
    private ExecutableCommand resetPictureLockCommand;
    private ParameterizedCommand setPictureLockCommand;
    private ParameterizedCommand confirmPictureLockCommand;
    private ParameterizedCommand setImagePathCommand;
    private PointedImageView pictureLock;

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.select_picture_lock;
    }

    @Override
    protected void updateViewFromModel() {
        if (pictureLock == null) {
            pictureLock = (PointedImageView) findViewById(AppResources.Ids.picture_lock);
            findViewById(R.id.picture_lock_choose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preventEncrypt = true;
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
                }
            });
            findViewById(R.id.picture_lock_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterPoints();
                }
            });
            findViewById(R.id.picture_lock_reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resetPictureLockCommand != null && resetPictureLockCommand.canExecute()) {
                        resetPictureLockCommand.execute();
                    }
                    pictureLock.clearPoints();
                }
            });
        }
        if (model != null && model.getFileName() != null && pictureLock.getDrawable() == null) {
            pictureLock.setImageBitmap(BitmapFactory.decodeFile(model.getFileName()));
        }
        if (pictureLock != null) {
            pictureLock.setDrawingEnabled(model != null && model.getFileName() != null);
        }
    }

    private void enterPoints() {
        final ArrayList<FloatPoint> points = new ArrayList<>(pictureLock.getChosenPoint());
        ValueProvider provider = new ValueProvider() {
            @Override
            public Object getValue() {
                return points;
            }
        };
        if (setPictureLockCommand != null && setPictureLockCommand.canRun(provider)) {
            setPictureLockCommand.run(provider);
        } else if (confirmPictureLockCommand != null && confirmPictureLockCommand.canRun(provider)) {
            confirmPictureLockCommand.run(provider);
            if (backCommand != null && backCommand.canExecute()) {
                backCommand.execute();
            }
        }
        pictureLock.clearPoints();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // keep a private copy of the picture: the lock screen shows it from this path
            final File file = new File(getFilesDir(), "picture_lock");
            copy(data.getData(), file);
            ValueProvider provider = new ValueProvider() {
                @Override
                public Object getValue() {
                    return file.getPath();
                }
            };
            if (setImagePathCommand != null && setImagePathCommand.canRun(provider)) {
                setImagePathCommand.run(provider);
                pictureLock.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copy(Uri uri, File file) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public void onBackPressed() {
        if (saveCommand != null && saveCommand.canExecute()) {
            saveCommand.execute();
        } else {
            super.onBackPressed();
        }
    }

    public void setModel(SaveRouteState model) {
        this.model = model;
    }

    public void setSaveCommand(ExecutableCommand saveCommand) {
        this.saveCommand = saveCommand;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    public void setResetPictureLockCommand(ExecutableCommand resetPictureLockCommand) {
        this.resetPictureLockCommand = resetPictureLockCommand;
    }

    public void setSetPictureLockCommand(ParameterizedCommand setPictureLockCommand) {
        this.setPictureLockCommand = setPictureLockCommand;
    }

    public void setConfirmPictureLockCommand(ParameterizedCommand confirmPictureLockCommand) {
        this.confirmPictureLockCommand = confirmPictureLockCommand;
    }

    public void setSetImagePathCommand(ParameterizedCommand setImagePathCommand) {
        this.setImagePathCommand = setImagePathCommand;
    }
}
