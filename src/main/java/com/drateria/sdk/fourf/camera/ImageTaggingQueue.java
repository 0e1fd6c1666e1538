package com.drateria.sdk.fourf.camera;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.util.LinkedList;
import java.util.Queue;

/**
 *
 * This class tags images from an existing ImageReader with capture metadata,
 * matching them by sensor timestamp.
 * Matched images are handed to the processing callback; metadata without a matching image
 * is handed to the disposal callback.
 *
 *
 * @param <AdditionalMetadata> any metadata to pass along with regular android camera metadata
 */
@TargetApi(22)
public class ImageTaggingQueue<AdditionalMetadata> {

    private static final String LOGTAG = "ImageTaggingQueue";

    private class Capture_Purpose_tuple
    {
        public CaptureResult captureResult;
        public CaptureRequest captureRequest;
        public AdditionalMetadata metadata;

        Capture_Purpose_tuple(CaptureResult res, CaptureRequest req, AdditionalMetadata info)
        {
            captureResult = res;
            captureRequest = req;
            metadata = info;
        }
    };

    /**
     * A queue handing metadata and captureResult from successful or failed captureRequests
     *  to the processing/disposal callback, depending on the timestamp
     */
    private Queue<Capture_Purpose_tuple> metadata_queue = new LinkedList<>();

    /// ImageReader we wish to tag incoming images from
    ImageReader internalImageReader;
    /**
     * Holds at most one image taken from the reader; further images wait in the reader's own queue
     * until this is null again.
     */
    Image head_image = null;

    ImageTaggingQueue(ImageReader imageReader, Handler mBackgroundHandler)
    {
        internalImageReader = imageReader;
        // Images arrive on the handler's thread while addMetadata may be called from another, so
        // entry points lock this queue.
        internalImageReader.setOnImageAvailableListener(onPreviewImageAvailableListener, mBackgroundHandler);
    }


    /**
     * Callback for disposing of metadata entries that have no matching image
     */
    public static class ImageMetadataDisposalCallback<AdditionalMetadata>
    {
        public void dispose(CaptureResult captureResult, CaptureRequest captureRequest, AdditionalMetadata additionalMetadata){}
    }

    ImageMetadataDisposalCallback metadataDisposal = new ImageMetadataDisposalCallback();
    public void setMetadataDisposal(ImageMetadataDisposalCallback target) {
        metadataDisposal = target;
    }


    /**
     * Callback for processing the image and metadata for the match
     */
    public static class TaggedImageProcessingCallback<AdditionalMetadata>
    {
        public void process(Image theImage, CaptureResult captureResult, CaptureRequest captureRequest, AdditionalMetadata additionalMetadata){}
    }

    TaggedImageProcessingCallback imageProcessingCallback = new TaggedImageProcessingCallback();
    public void setImageProcessingCallback(TaggedImageProcessingCallback target) {
        imageProcessingCallback = target;
    }



    /**
     * If 1) there is a head_image
     *      and 2) metadata_queue's head matches its timestamp
     * Then run callback imageProcessingCallback.process with an image, metadata
     */
    private void deployIfAvailable()
    {
        if(!metadata_queue.isEmpty() && head_image != null) {
            // A match needs equal sensor timestamps, e.g. metadata 200 with image 200;
            // trimFailedSubmissions has already removed older metadata.
            if((long)metadata_queue.peek().captureResult.get(CaptureResult.SENSOR_TIMESTAMP) == head_image.getTimestamp()) {
                Capture_Purpose_tuple capture_metadata = metadata_queue.poll();
                imageProcessingCallback.process(head_image, capture_metadata.captureResult, capture_metadata.captureRequest, capture_metadata.metadata);

                // The image is closed as soon as process returns, so the callback must copy
                // whatever it needs before returning.
                head_image.close();
                head_image = null;
                //unpack image reader again as if we were called via its callback
                unpackImageReaderQueue();
            }
        }
    }

    /**
     * Should be called whenever a new image is available.
     * Note: Intentionally not synchronized since unpackImageReaderQueue is to be sole caller.
     * @param image_entry the newest image passed to our listener
     */
    private void addImage(Image image_entry) {
        if (head_image != null) {
            // canAddImage in the sole caller prevents this, so reaching it means head_image was
            // set outside that loop.
            throw new IllegalStateException("Only one image can be enqueued at a time.");
        }
        head_image = image_entry;

        // Trimming first disposes stale metadata and drops an unmatched image, leaving
        // deployIfAvailable only an equality check.
        trimFailedSubmissions();
        deployIfAvailable();
    }

    /**
     * Tests whether addImage should be called immediately in the onImageAvailable callback.
     * Note: Intentionally not synchronized since unpackImageReaderQueue is to be sole caller.
     * @return whether we are in a state such that we should pick off images from our ImageReader
     */
    private boolean canAddImage()
    {
        return head_image == null;
    }


    /**
     * Call addImage until we call acquireNextImage() and get a null result
     */
    private synchronized void unpackImageReaderQueue()
    {
        while(canAddImage())
        {
            // A null result means the reader has no pending image and ends the loop.
            Image nextImage = internalImageReader.acquireNextImage();
            if (nextImage != null) {
                addImage(nextImage);
            } else {
                break;
            }
        }
    }

    /**
     * Should be called whenever a metadata entry is generated.
     * @param captureResult CaptureResult from onCaptureCompleted
     * @param captureRequest CaptureRequest from onCaptureCompleted
     * @param metadata an object defining additional metadata
     */
    public synchronized void addMetadata(CaptureResult captureResult, CaptureRequest captureRequest, AdditionalMetadata metadata)
    {
        Capture_Purpose_tuple metadata_entry = new Capture_Purpose_tuple(captureResult, captureRequest, metadata);
        metadata_queue.add(metadata_entry);

        // The new entry may be the one an image waiting in head_image needs.
        trimFailedSubmissions();
        deployIfAvailable();
    }


    /**
     * Pop elements from metadata_queue that are older than head_image, and discard head_image
     * if the oldest remaining metadata is newer than it
     */
    private void trimFailedSubmissions()
    {
        //Consume elements from metadata until it is either empty or has an up-to-date element
        while(!metadata_queue.isEmpty() && head_image != null) {
            // Unboxing throws NullPointerException if the result carries no SENSOR_TIMESTAMP. With
            // metadata 100, 200 queued and image 200, entry 100 is disposed.
            long queued_metadata_timestamp = (long) metadata_queue.peek().captureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            //This metadata has no matching image left
            if (queued_metadata_timestamp < head_image.getTimestamp()) {
                //lop off the element, dispose off the associated metadata
                ImageTaggingQueue<AdditionalMetadata>.Capture_Purpose_tuple discard_capture = metadata_queue.remove();
                metadataDisposal.dispose(discard_capture.captureResult, discard_capture.captureRequest, discard_capture.metadata);
            } else break;
        }


        //Consume any images in the accumulator that do not have corresponding metadata
        if(!metadata_queue.isEmpty() && head_image != null)
            if((long)metadata_queue.peek().captureResult.get(CaptureResult.SENSOR_TIMESTAMP) > head_image.getTimestamp()) {
                //discard the image in the accumulator + get a new one
                head_image.close();
                // The queue is treated as ascending by timestamp, so an image older than its head,
                // e.g. image 150 against metadata 200, can never match and is closed.
                head_image = null;
                Log.w(LOGTAG, "Discarding image");
                // This re-enters the synchronized unpack; Java monitors are reentrant, and the
                // next image goes through the same trimming.
                unpackImageReaderQueue();
            }
    }

    /// prevent greedy assignment of image readers from onPreviewFrameAvailable
    private final ImageReader.OnImageAvailableListener onPreviewImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public synchronized void onImageAvailable(ImageReader reader) {

            // The listener locks itself, and unpackImageReaderQueue then also takes this queue's
            // lock, shared with addMetadata.
            unpackImageReaderQueue();
        }
    };

    public final synchronized Surface getSurface()
    {
        return internalImageReader.getSurface();
    }

    public final synchronized void close()
    {
        internalImageReader.close();
    }

}
