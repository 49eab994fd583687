/*
 * Adds a lookup to the RelatedfeedsDao base that collects the related_id of every row whose
 * feed_id equals a given feed's id.
 */
package com.sellenor.afriquelive.models;

import android.content.Context;

import com.sellenor.afriquelive.models.dao.RelatedfeedsDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyRelatedfeedDao extends RelatedfeedsDao {

    Context mContext = null;

    public MyRelatedfeedDao(Context ctx) {
        super(ctx);
        mContext = ctx;
    }

    /**
     * Returns an empty list, never null, when listByExample gives null or no rows; otherwise ids
     * keep listByExample's order.
     */
    public List<Long> getRelatedIds(Feed feed){

        List<Long> list = new ArrayList<Long>();


        Relatedfeeds rf = new Relatedfeeds();
        //Search by feed id
        rf.setFeed_id(feed.getId());

        List<Relatedfeeds> FeedList = listByExample(rf);
        if(FeedList == null || FeedList.isEmpty() ){
            return list;
        }

        Iterator iter = FeedList.iterator();
        while(iter.hasNext()){
            Relatedfeeds entry = (Relatedfeeds)iter.next();
            list.add(Long.valueOf(entry.getRelated_id()));
        }

        return list;
    }
}
