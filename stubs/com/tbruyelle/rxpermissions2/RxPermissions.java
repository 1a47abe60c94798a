// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions 2, not served by Maven Central):
// answers from the granted state, and asks Android for the rest through a headless fragment of the activity.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        return requestEachCombined(permissions).map(new Function<Permission, Boolean>() {
            @Override
            public Boolean apply(Permission combined) {
                return combined.granted;
            }
        });
    }

    /** One answer for all the permissions: granted if each is, asked again (rationale) if any refused one may be. */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        List<Observable<Permission>> answers = new ArrayList<>();
        List<String> ask = new ArrayList<>();
        PermissionFragment fragment = null;
        for (String name : permissions) {
            if (isGranted(name)) {
                answers.add(Observable.just(new Permission(name, true, false)));
            } else {
                if (fragment == null) {
                    fragment = getFragment();
                }
                PublishSubject<Permission> subject = PublishSubject.create();
                fragment.subjects.put(name, subject);
                answers.add(subject);
                ask.add(name);
            }
        }
        if (!ask.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(ask.toArray(new String[0]), 42);
        }
        return Observable.concat(answers).toList().toObservable().map(new Function<List<Permission>, Permission>() {
            @Override
            public Permission apply(List<Permission> list) {
                boolean granted = true;
                boolean rationale = false;
                for (Permission p : list) {
                    granted &= p.granted;
                    rationale |= !p.granted && p.shouldShowRequestPermissionRationale;
                }
                return new Permission(TextUtils.join(", ", permissions), granted, rationale);
            }
        });
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private PermissionFragment getFragment() {
        FragmentManager fm = activity.getFragmentManager();
        PermissionFragment fragment = (PermissionFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        return fragment;
    }

    public static class PermissionFragment extends Fragment {
        final java.util.Map<String, PublishSubject<Permission>> subjects = new java.util.HashMap<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                PublishSubject<Permission> subject = subjects.remove(permissions[i]);
                if (subject == null) {
                    continue;
                }
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                boolean rationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permissions[i]);
                subject.onNext(new Permission(permissions[i], granted, rationale));
                subject.onComplete();
            }
        }
    }
}
