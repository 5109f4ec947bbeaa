/*
 * Builds an XML request body carrying the user, session token, device id and, optionally, an
 * installed-apps string; generateAppsList can produce that string from the package manager.
 * generateXml reads the three identity values from the ProceedCenter singleton at call time,
 * serializes them into a StringWriter and returns its text.
 */
package com.cytavex.android.multistore.util;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Xml;

import com.cytavex.android.worklib.ProceedCenter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class PostGenerator {

    public static String generateXml(Context ctx, String appsList) throws IllegalArgumentException, IllegalStateException, IOException {        
        ProceedCenter centerInst = ProceedCenter.getInstance();
        String token = centerInst.getCurrentToken();
        Account account = centerInst.getActiveAccount(ctx, false);
        // Without an active account the element carries this literal placeholder text instead of
        // being left out.
        String userid = "userid";
        if (account != null) {
            userid = account.name;
        }
        String registerDeviceId = centerInst.getDeviceId(ctx);

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);

        xmlSerializer.startDocument("UTF8", true);
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSerializer.startTag("", "data");

        xmlSerializer.startTag("", "userid");
        xmlSerializer.text(userid);
        xmlSerializer.endTag("", "userid");

        xmlSerializer.startTag("", "token");
        // A null token or device id becomes an empty element, so the three identity tags are
        // always present.
        xmlSerializer.text(token != null ? token : "");
        xmlSerializer.endTag("", "token");

        xmlSerializer.startTag("", "register_device_id");
        xmlSerializer.text(registerDeviceId != null ? registerDeviceId : "");
        xmlSerializer.endTag("", "register_device_id");

        // A null list leaves out the apps element entirely, while an empty string still emits an
        // empty one.
        if (appsList != null) {
            xmlSerializer.startTag("", "apps");
            xmlSerializer.text(appsList);
            xmlSerializer.endTag("", "apps");
        }

        xmlSerializer.endTag("", "data");
        xmlSerializer.endDocument();
               
        return writer.toString();
    }
    
    public static String generateAppsList(Context context) {
        StringBuilder appsList = new StringBuilder();
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pInfo : packages) {
            // Each package adds "name:versionCode;", so two packages give for example
            // "com.a:12;com.b:3;" with a trailing semicolon, and no packages give an empty string.
            appsList.append(pInfo.packageName).append(":").append(pInfo.versionCode).append(";");
        }

        return appsList.toString();
    }    
    
}
