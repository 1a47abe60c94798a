/*
 * Declares a subclass of DefaultSettings with no added members.
 */
package com.tellevel.astrachat.android.os;

import unnamed.DefaultSettings;

public class AndroidDefaultSettings extends DefaultSettings {
}
