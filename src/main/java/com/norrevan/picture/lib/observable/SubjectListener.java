package com.norrevan.picture.lib.observable;

import com.yalantis.ucrop.entity.LocalMedia;
import com.yalantis.ucrop.entity.LocalMediaFolder;

import java.util.List;

/**
 * Observer subject: listeners are added and removed here, and the notify methods are meant to pass
 * selected-media or folder lists on to them.
 */
public interface SubjectListener {

    void add(ObserverListener listener);

    void remove(ObserverListener listener);

    void notifySelectLocalMediaObserver(List<LocalMedia> selects);

    void notifyFolderObserver(List<LocalMediaFolder> folders);
}
