/*
 * Lets Picasso load small thumbnails for local video files. Picasso asks canHandleRequest whether
 * a request's URI path ends in a listed video extension; if it does, load builds a thumbnail
 * bitmap from that path and returns it marked as loaded from disk.
 */
package no.midatix.camera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class VideoThumbnailGenerator extends RequestHandler {
    private final Context context;
    /**
     * The path is lowercased before matching, so every entry must be lowercase and include its
     * leading dot.
     */
    private static final String[] SUPPORTED_VIDEO_TYPES = {".mp4", ".3gp", ".webm", ".mkv", ".ts"};

    public VideoThumbnailGenerator(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        if (data.uri == null) {
            return false;
        }

        for (String suffix : SUPPORTED_VIDEO_TYPES) {
            // For example, a path ending in "CLIP.MP4" becomes "clip.mp4", which matches ".mp4".
            if (data.uri.getPath().toLowerCase().endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Log.v(VideoThumbnailGenerator.class.getSimpleName(), "VideoThumbnailGenerator::load() uri = " + request.uri);
        // Only the URI path is used, so the request must point at a file on the device; the
        // network policy is not consulted.
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
        return new Result(bm, Picasso.LoadedFrom.DISK);
    }
}
