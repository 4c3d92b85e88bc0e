package com.norrevan.picture.lib.observable;

import com.yalantis.ucrop.entity.LocalMedia;
import com.yalantis.ucrop.entity.LocalMediaFolder;

import java.util.List;

/**
 * Observer side of SubjectListener. It receives the selected media and folder lists when the
 * subject notifies.
 */
public interface ObserverListener {
    /**
     * observer update selected media
     *
     * @param selects
     */
     void observerUpSelectsData(List<LocalMedia> selects);

    /**
     * observer update media folders
     *
     * @param folders
     */
     void observerUpFoldersData(List<LocalMediaFolder> folders);
}
