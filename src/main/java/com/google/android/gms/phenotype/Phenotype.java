/*
 * Holds the shared client key and client builder for the Phenotype API, and builds a
 * content-provider URI for a given package name.
 */
package com.google.android.gms.phenotype;

import android.net.Uri;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.internal.phenotype.zzd;
import com.google.android.gms.internal.phenotype.zze;

import unnamed.PhenotypeClientBuilder;

@KeepForSdk
public final class Phenotype {
    public static final Api.ClientKey<zze> clientKey = new Api.ClientKey<>();
    /**
     * Paired with clientKey when the API is registered in the static block.
     */
    public static final Api.AbstractClientBuilder<zze, Api.ApiOptions.NoOptions> clientBuilder = new PhenotypeClientBuilder();

    static {
        // Both instances are created but not kept.
        new Api<>("Phenotype.API", clientBuilder, clientKey);
        new zzd();
    }

    @KeepForSdk
    public static Uri getContentProviderUri(String packageName) {
        String encodedName = String.valueOf(Uri.encode(packageName));
        return Uri.parse(encodedName.length() != 0 ? "content://com.google.android.gms.phenotype/".concat(encodedName) : new String("content://com.google.android.gms.phenotype/"));
    }
}
