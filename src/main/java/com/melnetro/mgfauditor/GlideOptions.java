package com.melnetro.mgfauditor;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type GlideRequests keeps, so every stored options object is a GlideOptions.
 */
public final class GlideOptions extends RequestOptions {
}
