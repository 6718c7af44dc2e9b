// Replaces the vendor platform's com.valmeren.management.ISettingsCollection (plain stand-in):
// the settings of a managed component. A hot setting is read and written live through
// target.get/set<Name>(String); a cold setting is stored in the processor configuration and
// takes effect at the next start.
package com.valmeren.management;

import com.valmeren.localization.message.Message;

public interface ISettingsCollection
{
    void defineHotSetting(String name, Message description, Object defaultValue, Object target, String path);

    void defineColdSetting(String name, Message description, String path, Object defaultValue);
}
