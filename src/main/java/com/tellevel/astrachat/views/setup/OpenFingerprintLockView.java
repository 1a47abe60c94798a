package com.tellevel.astrachat.views.setup;

/** The view contract of the fingerprint unlock screen (SetupController's commands; OpenFingerprintLockPresenter binds it). */
public interface OpenFingerprintLockView extends CommandSetter {
}
