/*
 * Binder interface for a remote ad object, with getters for its text, image, media, video and view
 * fields, loading and ready checks, and calls that attach, wrap, record impressions on or track
 * clicks on views passed as RemoteObject handles. Every method can throw RemoteException when the
 * cross-process call fails.
 */
package ads.bridge;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import ads.remote.RemoteObject;

public interface RemoteAdInterface extends IInterface {
    void attachView(RemoteObject view) throws RemoteException;

    void destroy() throws RemoteException;

    String getAdvertiser() throws RemoteException;

    RemoteObject getBannerView() throws RemoteException;

    String getBody() throws RemoteException;

    String getCallToAction() throws RemoteException;

    Bundle getExtras() throws RemoteException;

    String getHeadline() throws RemoteException;

    AdImage getIcon() throws RemoteException;

    /**
     * Returns a raw List, so the element type is not fixed by the signature.
     */
    List getImages() throws RemoteException;

    RemoteObject getMediaView() throws RemoteException;

    NativeAdInfo getNativeAd() throws RemoteException;

    RemoteVideoController getVideoController() throws RemoteException;

    RemoteObject getWrappedView() throws RemoteException;

    boolean isLoading() throws RemoteException;

    boolean isReady() throws RemoteException;

    void recordImpression(RemoteObject view) throws RemoteException;

    void setWrappedView(RemoteObject view) throws RemoteException;

    /**
     * Takes the clicked view plus separate handles for the clickable and non-clickable views.
     */
    void trackClick(RemoteObject view, RemoteObject clickableViews, RemoteObject nonClickableViews) throws RemoteException;
}
