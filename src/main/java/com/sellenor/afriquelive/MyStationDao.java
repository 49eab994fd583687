/*
 * Keeps a local station table in step with station lists from a server and answers the app's
 * queries on it. Remote entries arrive as string maps: updateFromServer and addIfNew insert or
 * update them, matching on name plus country, and the cleanDead methods delete rows whose names no
 * longer appear remotely. Reads use raw SQL on the same table through the context-backed db helper
 * and the inherited table helper `th`, and StationToMap turns rows back into the map shape the
 * sync methods read. TV rows, marked by mt "tv", are handled apart from radio rows throughout.
 */
package com.sellenor.afriquelive;

import android.content.Context;
import android.database.Cursor;

import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.dao.StationDao;
import com.sellenor.afriquelive.models.dao.StationTable;
import com.sellenor.afriquelive.services.UpdateService;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MyStationDao extends StationDao{

    private static final String LOG_TAG = MyStationDao.class.getName();
    /**
     * Used only by the raw-query methods to obtain the database helper.
     */
    Context mContext = null;

    public MyStationDao(Context context) {
        super(context);
        mContext=context;
    }

    /**
     * Deletes every stored TV row of this country whose name is not a "name" value in radios. Rows
     * with a null name are kept. If radios is null or empty, inStationList is false for every
     * name, so all named TV rows of the country are deleted.
     */
    public void cleanDeadTVStations(String code, ArrayList<HashMap<String, String>> radios){
        Station s_new = new Station();
        s_new.setCountry(code);
        s_new.setMt("tv");
        List<Station> tvList = listByExample(s_new);//Station table
        String name;
        if(tvList != null && !tvList.isEmpty()){
            for(Station st : tvList){
                name = st.getName();
                if(name != null && !inStationList(name, radios))
                    delete(st.getId());
            }
        }
    }

    /**
     * Exact, case-sensitive linear match against each map's "name". Returns false for a null or
     * empty name and for a null or empty list, so callers treat those names as absent.
     */
    private boolean inStationList(String name, ArrayList<HashMap<String, String>> radios) {
        String a_name;
        boolean retour = false;
        if(name != null && !name.equals("")){
            if(radios == null || radios.isEmpty())
                return retour;
            for(HashMap<String,String> hm : radios){
                a_name = hm.get("name");
                if(a_name != null && a_name.equals(name)){
                    retour = true;
                    break;
                }
            }
        }
        return retour;
    }

    /**
     * Same pruning as for TV, but for rows whose mt is null or not "tv". Example: stored A and B
     * as radio and C as tv, remote list holding only A; B is deleted and A and C stay.
     */
    public void cleanDeadRadioStations(String code, ArrayList<HashMap<String, String>> radios){
        Station s_new = new Station();
        s_new.setCountry(code);
        List<Station> stations = listByExample(s_new);
        String name;
        if(stations != null && ! stations.isEmpty()){
            for(Station s : stations){
                String mt = s.getMt();
                // Because of short-circuit evaluation, name is read only after the mt test passes.
                if((mt  == null || ! mt.equals("tv")) && (name=s.getName()) != null && !inStationList(name, radios)){
                    delete(s.getId());
                }
            }
        }
    }

    /**
     * Stores at most the first offset entries now and passes the rest to UpdateService, sharing
     * the position counter so numbering carries on. Example: 50 entries with offset 20 get
     * positions "0" to "19" here, and entries 20 to 49 are handed on with index at 20. Returns the
     * entries handled here, or null for a null or empty list.
     */
    public List<HashMap<String,String>> updateFromServer(String code, ArrayList<HashMap<String, String>> radios, int offset) {

        long ret = -1;
        boolean splited = false;
        AtomicInteger index = new AtomicInteger(0);
        List<String> remoteList = new ArrayList<String>();
        String name;
        if(radios!= null && !radios.isEmpty() ){
            //Make a new synchronized list from remote list or use it
            List<HashMap<String,String>> sub_stations = Collections.synchronizedList(radios);
            // When the list fits within offset, the whole list is processed through its
            // synchronized wrapper. Otherwise the first offset entries go into a new list.
            // ArrayList and LinkedList copies hold the same map objects, so "position" written
            // below also shows in the caller's maps.
            if(radios.size() > offset){

                sub_stations = new LinkedList<HashMap<String, String>>();
                sub_stations.addAll(Collections.synchronizedList(
                                    new ArrayList<HashMap<String, String>>(
                                        radios.subList(0, offset)
                                        )
                    )
                );
                splited = true;
            }

            // Iterating a Collections.synchronizedList has to hold its lock. In the split case the
            // lock is on the new local list.
            synchronized (sub_stations) {
                for(HashMap<String,String> entry : sub_stations){
                    name = entry.get("name");
                    remoteList.add(name);
                    // addIfNew reads this key as the row's position.
                    entry.put("position", "" + index.getAndIncrement());
                    if(addIfNew(entry) > -1){
                        ret++;
                    }
                }
            }
            //transfer rest of the list to the updateservice

            if(splited){
                // If this throws IllegalArgumentException, it is swallowed and the remaining
                // entries are not passed on.
                try{
                    List<HashMap<String,String>> rest_stations = new ArrayList<HashMap<String,String>>(radios
                            .subList(offset, radios.size()));
                    // With no running UpdateService, entries beyond offset are not stored.
                    if(UpdateService.getInstance() != null){
                        UpdateService.getInstance().updateCountryStation(code, rest_stations, rest_stations.size(), index);
                    }
                }catch (IllegalArgumentException iae){
                }
            }

            return sub_stations;
        }

        return null;
    }

    /**
     * Upsert by name plus country. If several rows match, the first one is updated.
     */
    public void updateFromServer(String code, RADIOS[] radios){

        Station s_db;
        Station s_new;
        Station s;

        // A null array does nothing. Each radio is matched by its name and the code argument, not
        // by its own country.
        if (radios != null) {
            for (RADIOS radio : radios) {
                s = Station.fromRadio(radio);
                s_new = new Station();
                s_new.setName(radio.getName());
                s_new.setCountry(code);
                s_db = null;
                try {
                    // getByExample throws TooManyResultsException when several rows match, so the
                    // full list is read instead.
                    s_db = getByExample(s_new);
                } catch (TooManyResultsException tmre) {
                    List<Station> liss = listByExample(s_new);
                    if(liss != null && !liss.isEmpty())
                        s_db = liss.get(0);
                }

                if (s_db != null) {
                    // Taking the stored id makes update overwrite that row instead of adding a new
                    // one.
                    s.setId(s_db.getId());
                    // Favourite, history, order and date are the user's and stay as stored.
                    s.setFavorite(s_db.isFavorite());
                    s.setFavPosition(s_db.getFavPosition());
                    s.setListenlast(s_db.getListenlast());
                    s.setPosition(s_db.getPosition());
                    s.setCreated(s_db.getCreated());
                    update(s);
                } else {
                    insert(s);
                }
            }
        }
    }

    /**
     * Upserts one station map, matching on name and the map's "country". Returns -1 for an empty
     * map, for a missing name or url, for an unchanged row or for a failed update. Otherwise it
     * returns the result of update or insert. An existing row gets new url, description, image,
     * genre, hits and shoutcast, while its br, mt and position are not changed.
     */
    public long addIfNew(HashMap<String,String> russ){
        long ret = -1;
        Station s_new, s_db;
        String name, shoutcast, url, genre, country, description, br, mt, image, hits, position;
        if(russ!=null && !russ.isEmpty()){

            name        = russ.get("name");
            shoutcast   = russ.get("shoucastID");
            url         = russ.get("url");
            genre       = russ.get("genre");
            country     = russ.get("country");
            description = russ.get("description");
            br          = russ.get("br");
            mt          = russ.get("mt");
            image       = russ.get("image");
            hits        = russ.get("hits");
            position    = russ.get("position");
            String code = russ.get("country");

            // A missing image becomes "", so the equality test below and the stored value work
            // with a non-null string.
            if(image == null){
                image = "";
            }

            // Missing position defaults to "0". A non-numeric value makes Integer.parseInt throw
            // on the insert path.
            if(position == null || position.equals("")){
                position = "0";
            }

            if(name != null && !name.equals("") &&
                    url != null && !url.equals("")){

                s_new = new Station();
                s_new.setName(name);
                s_new.setCountry(code);
                s_db = null;
                try {
                    s_db = getByExample(s_new);
                } catch (TooManyResultsException tmre) {
                    List<Station> liss = listByExample(s_new);
                    if(liss != null && !liss.isEmpty())
                        s_db = liss.get(0);
                }

                if(s_db != null ){
                    // The stored int position is compared as text. Example: stored 3 matches "3",
                    // and with equal url and image the call returns -1 without writing.
                    if(url.equals(s_db.getUrl()) &&
                            position.equals(""+s_db.getPosition()) &&
                            image.equals(s_db.getImage())) {
                        ret = -1;
                    }else{
                        s_db.setUrl(url);
                        s_db.setDescription(description);
                        s_db.setImage(image);
                        s_db.setGenre(genre);
                        s_db.setHits(hits);
                        s_db.setShoutcast(shoutcast);
                        // Any exception from update is swallowed, and ret stays -1.
                        try {
                            ret  = update(s_db);

                        }catch(Exception e){

                        }
                    }
                } else {
                    s_new.setUrl(url);
                    s_new.setDescription(description);
                    s_new.setImage(image);
                    s_new.setGenre(genre);
                    s_new.setBr(br);
                    s_new.setHits(hits);
                    s_new.setMt(mt);
                    s_new.setCountry(country);
                    s_new.setShoutcast(shoutcast);
                    s_new.setPosition(Integer.parseInt(position));
                    // The creation date is set only on insert. Updates keep the stored one.
                    s_new.setCreated(new Date());
                    ret = insert(s_new);
                }
            }

        }
        return ret;
    }

    /**
     * Finds the row by url alone, since name is only checked to be non-empty. It stamps the
     * current time so the row shows in getLastListen, and returns -1 when no row has that url.
     */
    public long setListenLast(String name, String url){
        long ret = -1;
        Station s_new, s_db;

        if(name!= null && !name.equals("") &&
                url != null && !url.equals("")){

            s_new = new Station();
            s_new.setUrl(url);
            try {
                s_db = getByExample(s_new);
            }catch(TooManyResultsException tmre){
                // When several rows share the url, the first listed gets the stamp.
                List<Station> liss = listByExample(s_new);
                s_db = liss.get(0);
            }

            if(s_db != null){
                s_db.setListenlast(new Date());
                ret = update(s_db);
            }
        }
        return ret;
    }

    /**
     * Clears the listen time of the row with this url, which drops it from getLastListen because
     * that query keeps only non-null times.
     */
    public long unsetListenLast(String name, String url){
        long ret = -1;
        Station s_new, s_db;

        if(name!= null && !name.equals("") && url != null && !url.equals("")){
            s_new = new Station();
            s_new.setUrl(url);

            try {
                s_db = getByExample(s_new);
            }catch(TooManyResultsException tmre){
                List<Station> liss = listByExample(s_new);
                s_db = liss.get(0);
            }

            if(s_db != null){
                s_db.setListenlast(null);
                ret = update(s_db);
            }
        }

        return ret;
    }

    /**
     * Returns up to 20 stations that have a listen time, most recent first. The table helper `th`
     * builds each Station from the current cursor row.
     */
    public LinkedList<Station> getLastListen(){

        // "NOT NULL" after a column is SQLite's postfix form of IS NOT NULL.
        String sql = "SELECT * FROM " + getTableHelper().getTableName()
                + " WHERE " + StationTable.Columns.LISTENLAST + " NOT NULL  ORDER BY "
                + StationTable.Columns.LISTENLAST + " DESC LIMIT 20";

        LinkedList<Station> stations = new LinkedList<Station>();
        Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, null);

        Station station;
        if (c.moveToFirst()) {
            do {

                station = (Station) th.newInstance(c);
                stations.add(station);

            } while (c.moveToNext());
        }
        c.close();
        return stations;
    }

    /**
     * Matches by name across all countries. If more than one row has that name, the exception is
     * ignored, nothing is changed and -1 is returned.
     */
    public long markAsFavorite(String name, boolean is_fav){
        long ret = -1;
        Station s_new, s_db;
        if(name!= null && !name.equals("")){
            s_new = new Station();
            s_new.setName(name);
            s_db = null;
            try {
                s_db = getByExample(s_new);

            }catch(TooManyResultsException tmre){

            }

            if(s_db != null){
                s_db.setFavorite(is_fav);
                ret = update(s_db);
            }
        }
        return ret;
    }

    /**
     * Matches by name and country. As with favorites, an ambiguous match leaves the row unchanged
     * and returns -1.
     */
    public long setPositionFromName(String name, String code, int position){
        long ret = -1;
        Station s_new, s_db;
        if(name!= null && !name.equals("")){
            s_new = new Station();
            s_new.setName(name);
            s_new.setCountry(code);
            s_db = null;
            try {
                s_db = getByExample(s_new);
            }catch(TooManyResultsException tmre){

            }
            if(s_db != null){
                s_db.setPosition(position);
                ret = update(s_db);
            }
        }
        return ret;
    }

    /**
     * Returns one page of up to 20 radio rows starting at offset.
     */
    public List<Station> getStationsByCode(String code, int offset){

        List<Station> stations;
        stations = getStationByCountry(code, offset);
        return stations;

    }

    /**
     * Returns favourite radio rows ordered by position, as maps, or null when there are none. In
     * SQL, `mt != 'tv'` is not true for a NULL mt, so rows without mt are left out.
     */
    public List<HashMap<String, String>> getFavorites(){

        String sql = "SELECT * FROM " + getTableHelper().getTableName() + " WHERE " + StationTable.Columns.FAVORITE + " = 1 " +" AND "
                + StationTable.Columns.MT + " != 'tv' " + " ORDER BY " + StationTable.Columns.POSITION + " ASC";

        LinkedList<Station> stations = new LinkedList<Station>();
        Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, null);

        Station station;
        if (c.moveToFirst()) {
            do {

                station = (Station) th.newInstance(c);
                stations.add(station);

            } while (c.moveToNext());
        }
        c.close();
        return StationToMap(stations);

    }

    /**
     * Returns false when no row has the name and also when several rows have it.
     */
    public boolean isFavorite(String name){
        Station s_new = new Station();
        s_new.setName(name);
        boolean mark = false;
        try {
            Station s_db  = getByExample(s_new);
            if(s_db != null){
                mark = s_db.isFavorite();
            }
        }catch(TooManyResultsException tmre){
            listByExample(s_new);
        }
        return mark;
    }

    /**
     * Returns only the first page of up to 20 TV rows, since offset is 0.
     */
    public List<HashMap<String,String>> getTVByCountry(String code){

        List<Station> stations = getTVStationByCountry(code, 0);
        return StationToMap(stations);
    }

    public List<HashMap<String,String>> getByCountry(String code, int offset){

        List<Station> stations;
        stations = getStationByCountry(code, offset);
        return StationToMap(stations);
    }

    public List<HashMap<String, String>> getByCountry(String code) {

        List<Station> stations = getStationByCountry(code, 0);
        return StationToMap(stations);
    }

    /**
     * Returns every radio row of the country with no limit. The country is bound as a parameter,
     * not spliced into the SQL.
     */
    public List<Station> getStationByCountry(String country){
        String[] paramList = {country};
        String sql = "SELECT * FROM " + getTableHelper().getTableName() + " WHERE " + StationTable.Columns.COUNTRY + " = ? "
                + " AND " + StationTable.Columns.MT + " != 'tv' " + " ORDER BY " + StationTable.Columns.POSITION + " ASC";

        LinkedList<Station> stations = new LinkedList<Station>();
        Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, paramList);

        Station station;
        if (c.moveToFirst()) {
            do {

                station = (Station) th.newInstance(c);
                stations.add(station);

            } while (c.moveToNext());
        }
        c.close();
        return stations;
    }

    /**
     * Returns a page of up to 20 TV rows by position. Example: offset 40 gives "LIMIT 40, 20",
     * rows 41 to 60, and offset 0 or below gives "LIMIT 20". If opening the query throws
     * IllegalStateException or IllegalArgumentException, an empty list is returned.
     */
    public List<Station> getTVStationByCountry(String country, int offset){
        int limit = 20;
        String[] paramList = {country};
        String sql = "SELECT * FROM " + getTableHelper().getTableName() + " WHERE " + StationTable.Columns.COUNTRY + " = ? "
                + " AND " + StationTable.Columns.MT + " = 'tv' " + " ORDER BY " + StationTable.Columns.POSITION + " ASC"
                +(offset > 0 ? " LIMIT " + offset+", " + limit : " LIMIT " + limit) ;

        List<Station> stations = Collections.synchronizedList(new LinkedList<Station>());
        Cursor c;
        try {
            c = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, paramList);
        }catch(IllegalStateException ise){
            return stations;
        }catch(IllegalArgumentException iae){
            return stations;
        }

        Station station;
        if (c.moveToFirst()) {
            do {

                station = (Station)th.newInstance(c);
                stations.add((Station)station);

            } while (c.moveToNext());
        }
        c.close();
        return stations;
    }
    /**
     * Same paging and error handling as the TV variant, but for non-tv rows.
     */
    public List<Station> getStationByCountry(String country, int offset){
        int limit = 20;
        String[] paramList = {country};
        String sql = "SELECT * FROM " + getTableHelper().getTableName() + " WHERE " + StationTable.Columns.COUNTRY + " = ? "
                + " AND " + StationTable.Columns.MT + " != 'tv' " + " ORDER BY " + StationTable.Columns.POSITION + " ASC"
                +(offset > 0 ? " LIMIT " + offset+", " + limit : " LIMIT " + limit) ;

        List<Station> stations = Collections.synchronizedList(new LinkedList<Station>());
        Cursor c;
        try {
            c = getDbHelper(mContext).getReadableDatabase().rawQuery(sql, paramList);
        }catch(IllegalStateException ise){
            return stations;
        }catch(IllegalArgumentException iae){
            return stations;
        }

        Station station;
        if (c.moveToFirst()) {
            do {

                station = (Station)th.newInstance(c);
                stations.add((Station)station);

            } while (c.moveToNext());
        }
        c.close();
        return stations;
    }

    /**
     * getStationByCountry always returns a list, so the result is a list of names, possibly empty.
     */
    public List<String> getStationNames(String code){
        List<Station> stations;
        stations = getStationByCountry(code);
        ArrayList<String> list = null;

        if(stations != null){
            list = new ArrayList<String>();
            for(Station s: stations)
                list.add(s.getName());
        }

        return list;
    }

    /**
     * Builds maps with the keys addIfNew reads, including "shoucastID" spelled as it is. Favorite
     * becomes "true" or "false" and numbers become decimal strings. A null or empty input gives
     * null, not an empty list, so callers must check.
     */
    public List<HashMap<String,String>> StationToMap(List<Station> stations){
        List<HashMap<String,String>> russ = Collections.synchronizedList(new LinkedList<HashMap<String, String>>());
        if(stations != null && !stations.isEmpty()){
            HashMap<String,String> map;
            for(Station s: stations) {

                map = new HashMap<String, String>();
                map.put("hits", s.getHits());
                map.put("shoucastID", s.getShoutcast());
                map.put("url", s.getUrl());
                map.put("genre", s.getGenre());
                map.put("country", s.getCountry());
                map.put("description", s.getDescription());
                map.put("br", s.getBr());
                map.put("mt", s.getMt());
                map.put("name", s.getName());
                map.put("image", s.getImage());
                map.put("position", ""+s.getPosition());
                map.put("favorite" , ""+s.isFavorite());
                map.put("favPosition", ""+s.getFavPosition());

                russ.add(map);
            }
        }else{
            russ = null;
        }
        return russ;
    }
}
