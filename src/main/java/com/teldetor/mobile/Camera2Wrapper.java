/*
 * Wraps the Android Camera2 API behind CameraWrapper.Interface: it lists the device's cameras
 * once, opens the selected one, streams preview frames to mCallback as packed byte arrays and
 * takes JPEG photos. Control runs in steps: initCamera fills mCamerasInfo, openCamera creates the
 * two ImageReaders and starts an asynchronous open, onOpened stores the device, startPreview
 * builds the capture session, and onConfigured starts the repeating preview request. A photo goes
 * lockFocus, then the mState machine in mVideoCaptureCallback.process, then captureStillPicture,
 * then unlockFocus, which restarts the saved preview request. mPreviewRequestBuilder, mState and
 * the reused mPreviewBuffer are shared by these steps, and image, device and preview capture
 * callbacks run on mBackgroundHandler.
 */
package com.teldetor.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Uses mContext, mCameraId, mCallback, mBackgroundHandler, mSurfaceHolder, mCamerasInfo and
 * mTakingPhoto without declaring them, so they are inherited. startPreview can succeed only after
 * the device state callback has set mCameraDevice.
 */
public class Camera2Wrapper extends CameraWrapper.Common implements CameraWrapper.Interface {

	private CameraDevice mCameraDevice;
	private CameraCaptureSession mCaptureSession;
	/**
	 * Receives preview frames in the camera's previewFormat at the chosen preview size and holds
	 * at most one image at a time.
	 */
	private ImageReader mImageReaderPreview;
	/**
	 * Receives the single JPEG of each photo. Its surface is part of the session but is a target
	 * only of the still-capture request.
	 */
	private ImageReader mImageReaderPhoto;
	/**
	 * Template for both the repeating preview and the one-shot trigger captures. Trigger keys are
	 * set to START just before a one-shot build and reset to IDLE right after, so later builds
	 * don't repeat the trigger.
	 */
	private CaptureRequest.Builder mPreviewRequestBuilder;
	/**
	 * The built repeating request that unlockFocus restores after a photo. It is rebuilt only in
	 * onConfigured and setFlash, so it never holds a trigger.
	 */
	private CaptureRequest mPreviewRequest;
	/**
	 * Chooses torch for preview and single flash for photos. It has an effect only when the camera
	 * reports a flash.
	 */
	private boolean mFlashEnabled = false;

	/**
	 * States of the photo sequence read by mVideoCaptureCallback: PREVIEW and PICTURE_TAKEN ignore
	 * results, and the three WAITING states move toward captureStillPicture.
	 */
	private final static int STATE_PREVIEW = 0;
	private final static int STATE_WAITING_LOCK = 1;
	private final static int STATE_WAITING_PRECAPTURE = 2;
	private final static int STATE_WAITING_NON_PRECAPTURE = 3;
	private final static int STATE_PICTURE_TAKEN = 4;
	private int mState = STATE_PREVIEW;
	/**
	 * Makes onVideoStarted fire once for the first preview frame after startPreview. startPreview
	 * and stopPreview clear it.
	 */
	private boolean mVideoStarted = false;
	
    /**
     * One permit, held from the call to CameraManager.openCamera until the device callback reports
     * opened, disconnected or error. closeCamera takes it, so closing waits for an open in
     * progress.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

	Camera2Wrapper() {
		
	}

    /**
     * Fills mCamerasInfo with one CameraInfo per usable camera and returns true when at least one
     * was added. A camera is skipped when it has no stream configuration map or lists neither
     * YUV_420_888 nor YV12 as an output format.
     */
    boolean initCamera() {
    	
    	// Results are cached: once any camera was added, later calls rescan nothing.
    	if (!mCamerasInfo.isEmpty()) return true;
		
		try {
			CameraManager manager = (CameraManager) mContext.get().getSystemService(Context.CAMERA_SERVICE);
			// No camera service means nothing can be listed, so the result is false.
			if (manager == null) return false;
			
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) continue;
                map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) continue;

                android.util.Size[] sizeList;
                CameraWrapper.CameraInfo cameraInfo = new CameraWrapper.CameraInfo();

                cameraInfo.id = cameraId;
                Log.i("Camera: " + cameraInfo.id);

                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null) {
                    // Any other facing keeps the default value.
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK)
                        cameraInfo.location = CameraWrapper.CAMERA_LOCATION_BACK;
                    else if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
                        cameraInfo.location = CameraWrapper.CAMERA_LOCATION_FRONT;
                    else if (lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL)
                        cameraInfo.location = CameraWrapper.CAMERA_LOCATION_EXTERNAL;
                }
                Log.i("Location: " + cameraInfo.location);

                Float minfocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

                Integer iMaxOutputProc = characteristics.get(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);
                Float fMaxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                Boolean bFlashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer iDeviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                cameraInfo.zoomMin = 1;
                // A missing max digital zoom becomes 0, which is below zoomMin of 1, so
                // zoomSupported is false. A reported maximum of 4.0 gives the range 1 to 4 with
                // zoom supported.
                cameraInfo.zoomMax = (fMaxDigitalZoom != null) ? fMaxDigitalZoom : 0;
                cameraInfo.zoomSupported = cameraInfo.zoomMax > cameraInfo.zoomMin;
                cameraInfo.flashSupported = (bFlashAvailable != null) ? bFlashAvailable : false;
                cameraInfo.deviceLevel = (iDeviceLevel != null) ? iDeviceLevel : 0;
                cameraInfo.maxOutputs = (iMaxOutputProc != null) ? iMaxOutputProc : 0;
                Log.i("MaxZoom: " + cameraInfo.zoomMax);
                Log.i("DeviceLevel: " + cameraInfo.deviceLevel);
                Log.i("MaxOutputs: " + cameraInfo.maxOutputs);

                // YUV_420_888 wins whenever it is listed. YV12 is taken only while YUV_420_888 has
                // not been seen yet, so the order of the list does not matter.
                for (int format : map.getOutputFormats()) {
                    Log.i("SupportedPreviewFormat: " + CameraWrapper.cameraFormatIdToString(format));
                    if (format == ImageFormat.YUV_420_888) {
                        cameraInfo.previewFormat = ImageFormat.YUV_420_888;
                    } else if (format == ImageFormat.YV12 && cameraInfo.previewFormat != ImageFormat.YUV_420_888) {
                        cameraInfo.previewFormat = ImageFormat.YV12;
                    }
                }
                // This check relies on previewFormat reading 0 when neither format was found in
                // the loop above.
                if (cameraInfo.previewFormat == 0) {
                    Log.e("Camera2 " + cameraId + " doesn't support YUV_420_888 neither YV12");
                    continue;
                }
                Log.i("PreviewFormat: " + CameraWrapper.cameraFormatIdToString(cameraInfo.previewFormat));

                // Sizes the SurfaceHolder can show are kept apart from the sizes the preview
                // ImageReader can deliver in previewFormat.
                sizeList = map.getOutputSizes(SurfaceHolder.class);
                Utils.toCameraSizeList(cameraInfo.surfaceSizes, sizeList);

                sizeList = map.getOutputSizes(cameraInfo.previewFormat);
                Utils.toCameraSizeList(cameraInfo.previewSizes, sizeList);
                // The ratio is height over width, so 0.75 matches a 640x480 frame. It stays the
                // default unless the size test below switches it to 1.0.
                cameraInfo.videoAspectRatio = 0.75f;
                List<Float> addedRatios = new ArrayList<Float>();
                for (CameraWrapper.Size previewSize : cameraInfo.previewSizes) {
                    float ratio = previewSize.height / (float) previewSize.width;
                    if (!addedRatios.contains(ratio)) addedRatios.add(ratio);
                    Log.i("SupportedPreviewSize: " + previewSize.width + "x" + previewSize.height + " ratio: " + ratio);
                    if (previewSize.width == 1392 && previewSize.width == previewSize.height) {
                        cameraInfo.videoAspectRatio = 1.0f;
                        Log.w("This camera is using an 1:1 aspect ratio");
                    }
                }

                // Keeps every JPEG size with both sides at least 1280. Smaller sizes only compete
                // for biggestPhotoSize, and a candidate must be larger in both width and height to
                // replace it. For 4000x3000, 1920x1080 and 640x480 only 4000x3000 is kept, because
                // 1080 is below 1280.
                CameraWrapper.Size biggestPhotoSize = null;
                sizeList = map.getOutputSizes(ImageFormat.JPEG);
                if (sizeList != null) {
                    for (android.util.Size size : sizeList) {
                        if (size.getWidth() >= 1280 && size.getHeight() >= 1280) {
                            cameraInfo.photoSizes.add(new CameraWrapper.Size(size.getWidth(), size.getHeight()));
                        } else if (biggestPhotoSize == null || (size.getWidth() > biggestPhotoSize.width && size.getHeight() > biggestPhotoSize.height)) {
                            biggestPhotoSize = new CameraWrapper.Size(size.getWidth(), size.getHeight());
                        }
                    }
                    // When no size reached 1280 on both sides, the one biggest small size becomes
                    // the only entry. Otherwise the kept list is sorted by CameraWrapper.Size's
                    // own ordering, and openCamera takes its first element.
                    if (cameraInfo.photoSizes.size() < 1 && biggestPhotoSize != null) {
                        cameraInfo.photoSizes.add(biggestPhotoSize);
                    } else {
                        Collections.sort(cameraInfo.photoSizes);
                    }
                }

                // Legacy cameras are still added. The level is also checked in startPreview to
                // choose the request template.
                mCamerasInfo.add(cameraInfo);
                if (cameraInfo.deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    Log.w("Camera2 #" + cameraInfo.id + " is a legacy device, some features may be not implemented!");
                }
            }
		} catch (CameraAccessException e) {
			e.printStackTrace();
			return false;
		}
		
		// Also false when the camera list was empty or every camera was skipped.
		return !mCamerasInfo.isEmpty();
    }

	/**
	 * Returns true once the asynchronous open has been requested, not when the device is open. The
	 * device arrives later in mStateCallback.onOpened, which then calls onCameraOpened. The
	 * preview size chosen is written to paramsOutput together with the video format derived from
	 * previewFormat.
	 */
	@Override
	public boolean openCamera(VisioParameters paramsInput, VisioParameters paramsOutput) {
		
		// Without the CAMERA runtime permission nothing is created and the result is false.
		if (ContextCompat.checkSelfPermission(this.mContext.get(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
	
		CameraManager manager = (CameraManager) mContext.get().getSystemService(Context.CAMERA_SERVICE);
		if (manager == null) {
			Log.e("Unable to get camera service");
			return false;
		}
		
		try {
			CameraWrapper.CameraInfo cameraInfo = getCameraInfo(mCameraId);
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (map == null) return false;

			// The photo size is the first entry of photoSizes as ordered by initCamera.
			CameraWrapper.Size pictureSize = cameraInfo.photoSizes.get(0);
			Log.i("PictureSize: " + pictureSize);
			
			// The first preview size that getCompatiblePreviewSizes returns for the requested
			// parameters becomes the output width and height.
			CameraWrapper.Size previewSize = CameraWrapper.getCompatiblePreviewSizes(cameraInfo, paramsInput).get(0);
			Log.i("PreviewSize: " + previewSize);
			paramsOutput.setWidth(previewSize.width);
			paramsOutput.setHeight(previewSize.height);
			Log.i("PreviewFormat: " + CameraWrapper.cameraFormatIdToString(cameraInfo.previewFormat));
			paramsOutput.setCameraFormat(VisioParameters.convertCameraToVideoFormat(cameraInfo.previewFormat));

			// With a buffer of one image, the next photo can be acquired only after the current
			// one is closed at the end of the listener.
			mImageReaderPhoto = ImageReader.newInstance(pictureSize.width, pictureSize.height, ImageFormat.JPEG, 1);
			mImageReaderPhoto.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
	    	    @Override
	    	    public void onImageAvailable(ImageReader reader) {
	    	       // acquireNextImage may return null when no new image is queued. The listener
	    	       // then does nothing.
	    	       Image image = reader.acquireNextImage();
                    if (image == null) {
                        return;
                    }
                    
                    if (mCallback != null) {
	    	        
		    	        // Data comes from the single plane
		    	        // of the buffer
		    	       Image.Plane plane0 = image.getPlanes()[0];
		    	       ByteBuffer buffer = plane0.getBuffer();
			
		    	       // A JPEG comes in one plane. A new array is made for each photo, so the
		    	       // callback may keep it, unlike preview data.
		    	       byte[] data = new byte[buffer.remaining()];
		    	       buffer.get(data, 0, data.length);
			   	    
			   	       mCallback.onPictureReceived(data);
                    }
                    
			   	    // Closing frees the reader's single slot, which must happen even when no
			   	    // callback is set.
			   	    image.close();
	    	    }
	    	}, mBackgroundHandler);
			
			/* Create preview ImageReader */
			mImageReaderPreview = ImageReader.newInstance(previewSize.width, previewSize.height, cameraInfo.previewFormat, 1);
			mImageReaderPreview.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
	    	    @Override
	    	    public void onImageAvailable(ImageReader reader) {
	    	       // The preview reader also holds one image, so each frame must be closed before
	    	       // the next can be acquired.
	    	       Image image = reader.acquireNextImage();
	    	       if (image == null) return;

	    	       // Fires onVideoStarted on the first frame only. mVideoStarted stays true until
	    	       // startPreview or stopPreview clears it.
	    	       if (!mVideoStarted) {
					   mVideoStarted = true;
	    	    	   if (mCallback != null) mCallback.onVideoStarted();
	    	       }
	    	       
	    	       if (mCallback != null) {
					   // The returned array is the shared mPreviewBuffer, so its contents are
					   // replaced by the next frame.
					   byte[] data = getCroppedDataFromImage(image);
					   mCallback.onVideoReceived(data);
	    	       }
			   	    
			   	   image.close();
	    	    }
	    	}, mBackgroundHandler);
			
            // The lock is released by the device state callback (opened, disconnected or error),
            // or here when the open is refused, so closeCamera waits until an open in progress has
            // finished. Failing to get it within 2.5 seconds throws.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
			try {
				// The open is asynchronous. On success the permit stays taken until mStateCallback
				// releases it. If the call throws, the permit is released first so closeCamera
				// cannot block forever.
				manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
			} catch (CameraAccessException e) {
				mCameraOpenCloseLock.release();
				throw e;
			}

			// Logged when the open has been requested. The device may not be ready yet.
			Log.i("Camera opened");
			return true;
		} catch (CameraAccessException e) {
			Log.e(e);
		} catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        } catch (NullPointerException e) {
        	Log.e("Camera2 not supported by current device");
        }
		
		return false;
	}

	/**
	 * Closes the session first, then the device, then both readers, and clears each field so a
	 * later openCamera starts from nothing. The permit is taken first so an open still in progress
	 * completes before anything is closed.
	 */
	@Override
	public void closeCamera() {
		
		try {
            mCameraOpenCloseLock.acquire();
            
            // Each resource is closed only if present, so closing twice or before opening does
            // nothing.
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != mImageReaderPreview) {
            	mImageReaderPreview.close();
            	mImageReaderPreview = null;
            }
            if (null != mImageReaderPhoto) {
            	mImageReaderPhoto.close();
            	mImageReaderPhoto = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
	}

	@Override
	public void releaseCamera() {
		// Releasing is the same as closing here. initCamera's cached camera list is kept.
		closeCamera();		
	}

	@Override
	public void takePhoto() {
		// A photo always starts with a focus lock. The rest runs from capture results in
		// mVideoCaptureCallback.
		lockFocus();
	}

    @Override
    public void resetZoom() {
        try {
            // No zoom is a crop region of the whole active array, in the array's own coordinates.
            CameraManager manager = (CameraManager) mContext.get().getSystemService(Context.CAMERA_SERVICE);
            // Needs an open camera and a configured session, because it uses
            // mPreviewRequestBuilder and mCaptureSession directly.
            Rect activeArray = manager.getCameraCharacteristics(mCameraId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Rect zoomRect = new Rect(0, 0, activeArray.width(), activeArray.height());
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
	public boolean setAbsoluteZoom(int level) {
		try {
			Rect zoomRect = new Rect();
			mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
			mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
			return true;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean setRelativeZoom(int relZoom) {
		try {
			Rect zoomRect = new Rect();
			mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
			mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
			return true;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Each of the three outcomes releases the open/close permit taken in openCamera. After a
	 * disconnect or error the device is closed and mCameraDevice is cleared, so startPreview
	 * refuses to run until the camera is opened again.
	 */
	private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
		@Override
        public void onOpened(CameraDevice cameraDevice) {
            // startPreview checks for this field, so a preview can start only after this callback.
            mCameraDevice = cameraDevice;
            mCameraOpenCloseLock.release();
            if (mCallback != null) {
            	mCallback.onCameraOpened();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // The permit is released before closing, so a closeCamera waiting on it can go ahead.
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            if (mCallback != null) {
            	mCallback.onCameraClosed();
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            if (mCallback != null) {
            	mCallback.onCameraClosed();
            }
        }
    };

	/**
	 * Requests an asynchronous session with three outputs: the screen surface, the preview reader
	 * and the photo reader. The repeating request starts later in onConfigured, so a true result
	 * means only that the session was requested. It needs a surface holder, an opened device and
	 * the readers from openCamera.
	 */
	@Override
	public boolean startPreview() {
		mVideoStarted = false;
		
		if (mSurfaceHolder.get() == null) {
			Log.e("Unable to start preview, no surface holder has been defined");
			return false;
		}
		
		if (mCameraDevice == null) {
			Log.e("Unable to start preview, no CameraDevice opened");
			return false;
		}

		try {
			CameraWrapper.CameraInfo cameraInfo = getCameraInfo();
			// Legacy devices use the plain preview template. All other levels use the video
			// snapshot template.
			int template = CameraDevice.TEMPLATE_PREVIEW;
			if (cameraInfo.deviceLevel != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
				template = CameraDevice.TEMPLATE_VIDEO_SNAPSHOT;
			
			// Every surface used by any later request must be listed when the session is created,
			// so the photo reader's surface is included even though preview does not target it.
			List<Surface> list = new ArrayList<Surface>();
			list.add(mSurfaceHolder.get().getSurface());
			list.add(mImageReaderPreview.getSurface());
			list.add(mImageReaderPhoto.getSurface());
			
			// The preview request writes only to the screen and the preview reader. Photos go to
			// the photo reader through a separate still-capture request.
			mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(template);
			mPreviewRequestBuilder.addTarget(mSurfaceHolder.get().getSurface());
			mPreviewRequestBuilder.addTarget(mImageReaderPreview.getSurface());
			// With a null handler, the session state callback is delivered on the calling thread's
			// looper.
			mCameraDevice.createCaptureSession(list, mPreviewStateCallback, null);

			Log.i("Preview started");
			return true;
		} catch (CameraAccessException e) {
			Log.e(e);
		}

		return false;
	}

	/**
	 * Stops the repeating preview and drops any queued captures but keeps the session open.
	 * startPreview creates a new session afterwards. Without a session this does nothing.
	 */
	@Override
	public void stopPreview() {
		if (mCaptureSession == null) {
			return;
		}
		
		mVideoStarted = false;
		
		try {
			// stopRepeating comes before abortCaptures so no new repeating frames are queued while
			// pending ones are dropped.
			mCaptureSession.stopRepeating();
			mCaptureSession.abortCaptures();
			if (mCallback != null) {
				mCallback.onVideoStopped();
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ready and closed events are only logged. A failed configuration is logged too, and
	 * mCaptureSession stays unset, so zoom, flash and photos have no session to use.
	 */
	private final CameraCaptureSession.StateCallback mPreviewStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
        	Log.i("onConfigured");
            // Ignores a session that finishes configuring after the device was closed.
            if (mCameraDevice == null) return;

            mCaptureSession = cameraCaptureSession;
            try {
                // Applies autofocus, white balance, exposure and flash mode before the preview
                // request is built and saved, so unlockFocus can restore this exact request.
                setCaptureRequestBuilderParametersForVideo(mPreviewRequestBuilder);
                
                mPreviewRequest = mPreviewRequestBuilder.build();
                mCaptureSession.setRepeatingRequest(mPreviewRequest, mVideoCaptureCallback, mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            Log.e("Preview configure failed");
        }

        @Override
        public void onReady(CameraCaptureSession session) {
        	Log.d("onReady");
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
        	Log.d("onClosed");
        }
    };
    
    /**
     * Each partial and complete result from the preview and trigger requests goes through process,
     * which moves mState forward. While mState is PREVIEW, results are ignored.
     */
    private CameraCaptureSession.CaptureCallback mVideoCaptureCallback = new CameraCaptureSession.CaptureCallback() {
    	
        // Walks the photo sequence. WAITING_LOCK waits for focus to lock. If exposure has
        // converged it captures, otherwise it starts the precapture. WAITING_PRECAPTURE waits for
        // exposure to enter precapture or to ask for flash. WAITING_NON_PRECAPTURE waits for it to
        // leave precapture, then captures. Setting PICTURE_TAKEN before each capture keeps later
        // results from capturing again.
        private void process(CaptureResult result) {
            switch (mState) {
                case STATE_PREVIEW:
                case STATE_PICTURE_TAKEN:
                    break;
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Log.i("STATE_WAITING_LOCK AF: " + afState);
            		// A camera that reports no AF state cannot lock focus, so the photo is taken
            		// at once.
            		if (afState == null) {
            			mState = STATE_PICTURE_TAKEN;
            			captureStillPicture();
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        Log.i("STATE_WAITING_LOCK AE: " + aeState);
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            mState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else {
                            // Exposure has not converged, so an AE precapture is run before the
                            // still capture.
                            runPrecaptureSequence();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Log.i("STATE_WAITING_PRECAPTURE AE: " + aeState);
                    // A null AE state moves on too, so cameras without AE reporting do not wait
                    // here forever.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Log.i("STATE_WAITING_NON_PRECAPTURE AE: " + aeState);
                    // The photo is taken as soon as the AE state is anything other than
                    // PRECAPTURE, or is missing.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
            }
    	}

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }

    };
    
    /**
     * Starts a photo by sending one capture with the AF START trigger. The repeating preview keeps
     * running, and the results drive mState from WAITING_LOCK onward. It needs a preview started,
     * because it uses mPreviewRequestBuilder and mCaptureSession.
     */
    private void lockFocus() {
		if (this.mPreviewRequestBuilder == null) {
			Log.e("Unable to lock focus, mPreviewRequestBuilder is null");
			return;
		}
		
		try {
            // Tell the camera to lock focus.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Tell #mVideoCaptureCallback to wait for the lock.
            mState = STATE_WAITING_LOCK;
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
            // The trigger belongs to that one request only, not to the ones built after it.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            
            // Marks the photo as running so setFlash refuses changes until unlockFocus clears it.
            mTakingPhoto = true;
            if (mCallback != null) {
            	mCallback.onPictureStarted();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // No photo started: back to the preview state, and no picture is reported.
            mState = STATE_PREVIEW;
            if (mCallback != null) {
            	mCallback.onPictureReceived(null);
            }
        }
    }
    
    /**
     * Runs unlockFocus when the still capture completes. Because the capture was sent with a null
     * handler, this runs on the thread that sent it.
     */
    private final CameraCaptureSession.CaptureCallback mPhotoCaptureCallback = new CameraCaptureSession.CaptureCallback() {

    	@Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            unlockFocus();
        }
    };
    
    /**
     * Ends a photo. One capture with AF CANCEL releases the focus lock, the trigger is put back to
     * IDLE, mState returns to PREVIEW and the saved mPreviewRequest is repeated again, since
     * captureStillPicture stopped it.
     */
    private void unlockFocus() {
        try {
            // Reset the auto-focus trigger
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            setCaptureRequestBuilderParametersForVideo(mPreviewRequestBuilder);
            // The cancel goes out as a one-shot capture, not a repeating one, so only this request
            // carries it.
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            // After this, the camera will go back to the normal state of preview.
            mState = STATE_PREVIEW;
            // Repeats the request built in onConfigured or setFlash, not the builder, so no
            // trigger is repeated.
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mVideoCaptureCallback, mBackgroundHandler);
            
            mTakingPhoto = false;
            if (mCallback != null) {
            	mCallback.onPictureStopped();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends one capture with the AE precapture START trigger and moves mState to
     * WAITING_PRECAPTURE. Later results then wait for the precapture to run and finish before the
     * picture is taken.
     */
    private void runPrecaptureSequence() {
        try {
            // This is how to tell the camera to trigger.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #mVideoCaptureCallback to wait for the precapture sequence to be set.
            mState = STATE_WAITING_PRECAPTURE;
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mVideoCaptureCallback, mBackgroundHandler);
            // The trigger belongs to that one request only, not to the ones built after it.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a new still-capture request that targets only the photo reader, stops the repeating
     * preview and sends the single capture. Its completion leads to unlockFocus, and its JPEG
     * reaches the photo reader's listener. If the device is already closed, nothing is sent and
     * mState stays PICTURE_TAKEN.
     */
    private void captureStillPicture() {
        try {
            if (mCameraDevice == null) return;
            
            // The still template is separate from mPreviewRequestBuilder, so photo settings never
            // leak into the preview request.
            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReaderPhoto.getSurface());

            setCaptureRequestBuilderParametersForPhoto(captureBuilder);
            
			// Preview frames and queued captures are dropped so the still capture is not waiting
			// behind them.
			mCaptureSession.stopRepeating();
			mCaptureSession.abortCaptures();

            mCaptureSession.capture(captureBuilder.build(), mPhotoCaptureCallback, null);
            
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Settings shared by every preview request: continuous autofocus, auto white balance and auto
	 * exposure. The flash goes to torch only if the camera reports a flash and mFlashEnabled is
	 * set, otherwise it is off.
	 */
	private void setCaptureRequestBuilderParametersForVideo(CaptureRequest.Builder requestBuilder) {
    	requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
		requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
		requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
		
		// FLASH_MODE takes effect only while AE_MODE is ON or OFF, which the line above sets.
		if (getCameraInfo().flashSupported && mFlashEnabled) {
			requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
		} else {
			requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
		}
    }
    
    /**
     * Same 3A settings as preview, plus JPEG quality 100. The flash fires once for the shot
     * instead of staying on as a torch.
     */
    private void setCaptureRequestBuilderParametersForPhoto(CaptureRequest.Builder requestBuilder) {
    	requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
		requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
		requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
		requestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte)100);
		
		if (getCameraInfo().flashSupported && mFlashEnabled) {
			requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
		} else {
			requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
		}
    }
    
    @Override
    public boolean getFlash() {
        return mFlashEnabled;
    }
    
    /**
     * Changes the flash only while the preview is idle. During a photo, outside STATE_PREVIEW, or
     * before any preview builder exists, the call is ignored and mFlashEnabled stays unchanged.
     * Otherwise the preview request is rebuilt and saved as mPreviewRequest, so a later photo
     * restores the new flash setting.
     */
    @Override
    public void setFlash(boolean enable) {
    	if (mTakingPhoto || mState != STATE_PREVIEW || mPreviewRequestBuilder == null) return;
    	
    	try {
			this.mFlashEnabled = enable;
			setCaptureRequestBuilderParametersForVideo(this.mPreviewRequestBuilder);
			mPreviewRequest = this.mPreviewRequestBuilder.build();
			mCaptureSession.setRepeatingRequest(mPreviewRequest, mVideoCaptureCallback, mBackgroundHandler);
			if (mCallback != null) {
				// Reports the flash actually applied. Enabling it on a camera without a flash
				// reports "off".
				mCallback.onFlashChanged(getCameraInfo().flashSupported && mFlashEnabled ? "torch" : "off");
			}
			
    	} catch (CameraAccessException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Copies the remaining bytes of plane 0 and then of plane 2 into mPreviewBuffer, one after the
     * other. It ignores row and pixel strides, so the output layout is whatever layout those
     * buffers have.
     */
    private byte[] convertYUV420888ToNV21(Image image) {

        ByteBuffer buffer0 = image.getPlanes()[0].getBuffer();
        ByteBuffer buffer2 = image.getPlanes()[2].getBuffer();

        int buffer0Size = buffer0.remaining();
        int buffer2Size = buffer2.remaining();

        int size = buffer0Size + buffer2Size;

    	if (mPreviewBuffer == null || size != mPreviewBuffer.length) {
    		Log.d("Format takes " + size + " bytes");
        	mPreviewBuffer = new byte[size];
        }

        buffer0.get(mPreviewBuffer, 0, buffer0Size);
        buffer2.get(mPreviewBuffer, buffer0Size, buffer2Size);
        
        return mPreviewBuffer;
    }

    /**
     * Output array shared by all three image copy methods. It is reallocated only when the needed
     * length changes, and the caller gets this same array each time.
     */
    private byte[] mPreviewBuffer = null;
    /**
     * Scratch copy of one source row, sized to plane 0's row stride, used when samples are not
     * contiguous.
     */
    private byte[] mRowData = null;
    /**
     * Unlike getCroppedDataFromImage, this ignores the crop rectangle and copies the full image
     * size.
     */
    byte[] getDataFromImage(Image image) {
    	int format = image.getFormat();
		
    	int w = image.getWidth();
    	int h = image.getHeight();
    	Image.Plane[] planes = image.getPlanes();
    	
    	// A JPEG has one plane, so its whole buffer, by capacity, is copied as is.
    	if (format == ImageFormat.JPEG) {
	    	ByteBuffer buffer = planes[0].getBuffer();
	    	int len = buffer.capacity();
	    	if (mPreviewBuffer == null || len != mPreviewBuffer.length) {
				Log.d("Format takes " + len + " bytes");
	        	mPreviewBuffer = new byte[len];
	        }
	        buffer.get(mPreviewBuffer);
	        return mPreviewBuffer;
    	}

        // Output length from the format's bits per pixel. For YUV_420_888 at 640x480 that is
        // 640*480*12/8 = 460800 bytes: 307200 of luma and 76800 for each of the two chroma planes.
        int len = w * h * ImageFormat.getBitsPerPixel(format) / 8;
    	if (mPreviewBuffer == null || len != mPreviewBuffer.length) {
    		Log.d("Format takes " + len + " bytes");
        	mPreviewBuffer = new byte[len];
        }
        
        // Sized from plane 0. Chroma rows are read with at most the remaining bytes, so the same
        // scratch array serves them.
        int rowStride = planes[0].getRowStride();
        if (mRowData == null || rowStride != mRowData.length) {
        	Log.d("Row takes " + rowStride + " bytes");
        	mRowData = new byte[rowStride];
        }
        
        int channelOffset = 0;
        // Planes are written back to back in plane order, with channelOffset carrying across
        // planes.
        for (int i = 0; i < planes.length; i++) {
            ByteBuffer buffer = planes[i].getBuffer();
            rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();

            // Chroma planes are subsampled by two in both directions
            int planeWidth = (i == 0) ? w : w / 2;
            int planeHeight = (i == 0) ? h : h / 2;
            for (int row = 0; row < planeHeight; row++) {
            	int bytesPerPixel = ImageFormat.getBitsPerPixel(format) / 8;
            	
                // bytesPerPixel is integer division, so 12 bits gives 1. Planes with a pixel
                // stride of 1 then take the fast path of one bulk copy per row.
                if (pixelStride == bytesPerPixel) {
                	int length = planeWidth * bytesPerPixel;
                    buffer.get(mPreviewBuffer, channelOffset, length);

                    // Advance buffer the remainder of the row stride, unless on the last row,
                    // whose padding may not be part of the buffer.
                    if (row < planeHeight - 1) {
                        buffer.position(buffer.position() + rowStride - length);
                    }
                    channelOffset += length;
                } else {
                    // The last row may not include its padding, so read no more than what remains.
                    buffer.get(mRowData, 0, Math.min(rowStride, buffer.remaining()));

                    // Takes every pixelStride-th byte of the row. With pixelStride 2 and
                    // planeWidth 320 this reads bytes 0, 2, ... 638 of mRowData.
                    for (int col = 0; col < planeWidth; col++) {
                    	mPreviewBuffer[channelOffset] = mRowData[col * pixelStride];
                    	channelOffset++;
                    }
                }
            }
        }

        return mPreviewBuffer;
    }
    
    /**
     * Copies only the image's crop rectangle into mPreviewBuffer as packed planes with no row
     * padding. For each plane it first seeks to the crop's top-left corner, then copies one row at
     * a time and skips each row's padding.
     */
    private byte [] getCroppedDataFromImage(Image image) {
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();

        // Output length for the crop. A 640x480 YUV_420_888 crop needs 460800 bytes.
        int len = width * height * ImageFormat.getBitsPerPixel(format) / 8;
        if (mPreviewBuffer == null || len != mPreviewBuffer.length) {
        	Log.d("Format takes " + len + " bytes");
        	mPreviewBuffer = new byte[len];
        }
        // Each row read is at most (w - 1) * pixelStride + 1 bytes, which fits in plane 0's row
        // stride.
        int rowStride = planes[0].getRowStride();
        if (mRowData == null || rowStride != mRowData.length) {
        	Log.d("Row takes " + rowStride + " bytes");
        	mRowData = new byte[rowStride];
        }
        
        int channelOffset = 0;
        int outputStride = 1;
        // Chooses where each plane goes in the output. For YUV_420_888 the luma is at 0, the first
        // chroma plane at width*height, and the second at 1.25*width*height. For 640x480 these are
        // 0, 307200 and 384000. For any format other than the two named here, planes 1 and 2 keep
        // the previous offset and stride and are written right after each other.
        for (int i = 0; i < planes.length; i++) {
            switch (i) {
                case 0:
                    channelOffset = 0;
                    outputStride = 1;
                    break;
                case 1:
                    if (image.getFormat() == ImageFormat.YUV_420_888) {
                        channelOffset = width * height;
                        outputStride = 1;
                    }
                    else if (image.getFormat() == ImageFormat.NV21) {
                        // NV21 output interleaves the two chroma planes: plane 1 fills the odd
                        // bytes after the luma and plane 2 the even ones, both with an output
                        // stride of 2.
                        channelOffset = width * height + 1;
                        outputStride = 2;
                    }
                    break;
                case 2:
                    if (image.getFormat() == ImageFormat.YUV_420_888) {
                        channelOffset = (int) (width * height * 1.25);
                        outputStride = 1;
                    }
                    else if (image.getFormat() == ImageFormat.NV21) {
                        channelOffset = width * height;
                        outputStride = 2;
                    }
                    break;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Chroma planes are half size in both directions, so widths, heights and crop corners
            // are shifted right by one for planes 1 and 2.
            int shift = (i == 0) ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            // Seeks to the crop's corner. A crop at left 10, top 20 with row stride 704 and pixel
            // stride 2 gives a chroma start of 704*10 + 2*5 = 7050.
            buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));
            for (int row = 0; row < h; row++) {
                int length;
                // The bulk copy is used only when both source and output are packed one byte per
                // sample.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w;
                    buffer.get(mPreviewBuffer, channelOffset, length);
                    channelOffset += length;
                } else {
                    // Reads up to the last needed sample and not the full stride, because the last
                    // row's padding may be missing from the buffer. With w 320 and pixelStride 2
                    // this is 639 bytes.
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(mRowData, 0, length);
                    for (int col = 0; col < w; col++) {
                        mPreviewBuffer[channelOffset] = mRowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // Skips the rest of the row stride except after the last row, where that padding
                // may not exist and the position could go past the limit.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }

        // Returns the shared buffer, whose contents are replaced by the next call to any of the
        // three copy methods.
        return mPreviewBuffer;
    }
}
