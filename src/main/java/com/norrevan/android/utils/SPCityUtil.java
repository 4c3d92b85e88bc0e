/*
 * Loads region lists from SPPersonDao on a new background thread for each call, then posts each
 * result to the caller's Handler. msg.what tells the lists apart: initProvince always sends 1 with
 * the level-1 regions. initChildrenRegion sends the caller's level with the children of parentID.
 */
package com.norrevan.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norrevan.android.dao.SPPersonDao;
import com.norrevan.android.model.person.SPRegionModel;

import java.util.List;

public class SPCityUtil
{
    private Context context;
    private Handler handler;

    public SPCityUtil(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
    }

    public void initProvince()
    {
        new Thread()
        {

            public void run()
            {
                // The DAO query runs off the caller's thread. The Handler then delivers the list
                // on its own looper's thread.
                List<SPRegionModel> region = SPPersonDao.getInstance(context).queryRegionByLevel(1);

                Message msg = handler.obtainMessage(1);
                msg.obj = region;
                handler.sendMessage(msg);
            }

        }.start();
    }

    public void initChildrenRegion(final String parentID, final int level)
    {
        new Thread()
        {

            public void run()
            {
                try
                {
                    List<SPRegionModel> region = SPPersonDao.getInstance(context).queryRegionByParentID(parentID);

                    // The caller chooses what. For example, level 3 produces a message with what
                    // == 3 carrying the children of parentID.
                    Message msg = handler.obtainMessage(level);
                    msg.obj = region;
                    handler.sendMessage(msg);
                }
                catch (Exception e)
                {
                    // On failure no message is sent, so the handler gets no reply for that
                    // request.
                    e.printStackTrace();
                }
            }

        }.start();
    }
}
