package com.lorlalor.radyokulesi.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Application-level Glide module of the app.
 * It has no implementation of its own; its presence lets Glide's annotation processor
 * generate the Generated API.
 */
@GlideModule
public class RKCustomGlideModule extends AppGlideModule {
}
