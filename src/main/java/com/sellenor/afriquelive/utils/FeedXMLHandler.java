/*
 * SAX callbacks that turn an RSS or Atom document into a list of string-keyed article maps with
 * keys like title, link, image, description, pubdate and timestamp. startDocument must run first,
 * since it creates the article list and text buffer and reads maxFeed from Settings. startElement
 * opens a new map at each item or entry and keeps attribute values (link href, enclosure and media
 * URLs) in fields. characters accumulates text into the buffer, and endElement turns that text
 * into feed-level values or item fields and appends finished items, which getArticles returns.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.os.Build;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.net.FeedReader;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeedXMLHandler extends DefaultHandler {

    Boolean currentElement = false;
    private StringBuilder builder;
    String currentValue = null;
    /**
     * Item map being filled; it is replaced at each item or entry start and not cleared
     * afterwards.
     */
    HashMap<String, String> mItem; //Champs de base à traité
    private String mFavicon = null;
    private String mEncoding = "utf-8";
    boolean valid = false;
    /**
     * Both flags are set by start tags and never reset here, so once the first item starts,
     * endElement stops reading the feed-level title, link and image URL.
     */
    boolean processingItem = false, processingImage = false;
    public ArrayList<HashMap<String, String>> mArticles; //Liste de tous les items

    /***** Variables temporaires du flux pour articles*****/
    private String feedTitle = "";
    /**
     * First non-empty link text seen outside items; used to prefix host-less thumbnail paths.
     */
    String main_link = "";
    /**
     * href of the latest link start tag, used when a link element carries no text.
     */
    String main_link_alt = "";
    /**
     * Set by enclosure and media:thumbnail start tags, then consumed and nulled at the matching
     * end tag.
     */
    String media_url = "";
    String media_type = "";
    /**
     * URL from the latest media:content start tag, copied into the item's media key when that
     * element ends.
     */
    String media_content = "";

    /***** Variables de références pour recupérer images*****/
    DateFormat formatter = DateFormat.getDateInstance();
    FeedReader mReader = null;
    Calendar cal = Calendar.getInstance();

    /****variables Paramètres****/
    private static Settings mSettings = null;

    int feedCounter = 0; //compteur de flux
    int maxFeed = 0;

    String probe_url = null;

    Attributes tagAttributes = null; //Attribut des balises

    /**
     * Null until startDocument has run; after a parse it holds only items with a non-empty title.
     */
    public ArrayList<HashMap<String, String>> getArticles() {
        return mArticles;
    }

    ////////////////////////////////////////////////////  FIN DES VARIABLES /////////////////////////////////////////////////

    /********************
     * CONSTRUCTEUR  *
     *******************/
    public FeedXMLHandler(String favicon, String encoding, Context ctxt) {

        // A null favicon disables the feed image lookup in endElement.
        mFavicon = favicon;
        mEncoding = encoding;

        // A null or empty encoding becomes utf-8; the value is copied into every item and passed
        // to Jsoup.
        if (mEncoding == null || mEncoding.equals(""))
            mEncoding = "utf-8";

        mReader = new FeedReader(ctxt);

        // Initialise les preferences de l'utilisateur sur le flux.
        mSettings = Settings.getInstance(ctxt);
        cal.add(Calendar.DATE, -1);

    }

    /********************
     * MÉTHODES INHERITE  *
     *******************/
    /**
     * Debut du document
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        mArticles = new ArrayList<HashMap<String, String>>();
        builder = new StringBuilder();

        feedCounter = 0;
        maxFeed = mSettings.getFeedMAX();

    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        super.startElement(uri, localName, name, attributes);


        // Rencontre un nouvel item
        if (localName.equalsIgnoreCase("item") || localName.equalsIgnoreCase("entry")) {
            mItem = new HashMap<String, String>();
            builder.setLength(0);
            processingItem = true;
        }

        //Rencontre une image
        if (localName.equalsIgnoreCase("image") || localName.equalsIgnoreCase("icon"))
            processingImage = true;

        if (localName.equalsIgnoreCase("link")) {
            // Attributes.getValue returns null when there is no href, which clears an earlier
            // fallback link.
            main_link_alt = attributes.getValue("href");
        }
        if (localName.equalsIgnoreCase("enclosure")) {
            media_url = attributes.getValue("url");
            media_type = attributes.getValue("type");
        }

        if (name.equalsIgnoreCase("media:content")) {
            media_content = attributes.getValue("url");
        }

        if (name.equalsIgnoreCase("media:thumbnail")) {
            media_url = attributes.getValue("url");
        }

        // Every start tag empties the buffer, and inside items every end tag does too, so an end
        // tag sees only the text read since the last start tag or, inside items, the last end tag.
        builder.setLength(0);

    }

    /**
     * Fin d'une balise
     */
    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {

        super.endElement(uri, localName, name);


        if (!processingItem) {

            if (main_link.length() == 0 && localName.equalsIgnoreCase("link")) {

                // Requis dans le cas des flux atom qui peuvent avoir plusieurs
                // balises link sans valeurs.
                main_link = removeHtmlTag(builder.toString()).trim();
                builder.setLength(0);
            }
            // Any title outside items counts, so in an RSS channel whose image block has its own
            // title before the first item, that image title becomes feedTitle.
            if (localName.equalsIgnoreCase("title")) {
                feedTitle = builder.toString().trim();
                builder.setLength(0);
            }
            if (processingImage && mFavicon != null && localName.equalsIgnoreCase("url")) {

                String image_url = builder.toString().trim();

                // The favicon is only replaced on API level 17 and above, with whatever
                // FeedReader.getFavicon returns for the current favicon and the image URL.
                if (Build.VERSION.SDK_INT > 16)
                    mFavicon = mReader.getFavicon(mFavicon, image_url);

                builder.setLength(0);

            }
        }

        if (mItem != null && processingItem) {
            if (localName.equalsIgnoreCase("title")) {
                // Jsoup strips markup and decodes entities: <b>News</b> &amp; more becomes News &
                // more.
                String tit = Jsoup.parse(builder.toString().trim()).text();

                if (!(mEncoding.equalsIgnoreCase(mEncoding))) {
                    StringBuffer buf = new StringBuffer(tit);

                    for (int i = 0; i < tit.length(); i++) {
                        if (tit.charAt(i) == 0x92)
                            buf.setCharAt(i, (char) 0x27);
                        if (tit.charAt(i) == 0x91)
                            buf.setCharAt(i, (char) 0x27);

                        if (tit.charAt(i) == 0x96) {
                            if (tit.charAt(i) == 0x97)
                                buf.setCharAt(i, (char) 0x2D);
                        }
                    }
                    tit = buf.toString();
                }

                // The first replacement turns a leftover &; into &; the second deletes amp;;
                // outright.
                tit = tit.replace("&;", "&");
                tit = tit.replace("amp;;", "");
                // An empty title is not stored, so the item is dropped when it ends.
                if (tit != null && !tit.equals("")) {
                    mItem.put("title", tit);
                }

                mItem.put("encoding", mEncoding);

            } else if (localName.equalsIgnoreCase("link")) {
                // The text is taken untrimmed; only a fully empty text falls back to the href.
                String url_str = builder.toString();

                // Requis dans le cas des flux atom qui peuvent avoir plusieurs
                // balises <link />.
                if (url_str.equals("")) {

                    if (main_link_alt != null) {
                        url_str = main_link_alt;
                        // Nulling it means the fallback href serves at most one empty link.
                        main_link_alt = null;
                    }

                    // Les balises dm:link vides sont ignorées
                    if (name != null && name.equals("dm:link"))
                        url_str = null;
                }

                // A later link in the same item overwrites link, favicon and probe_url.
                if (url_str != null) {
                    mItem.put("link", url_str);
                    mItem.put("favicon", mFavicon);
                    probe_url = url_str;
                }
            } else if (localName.equalsIgnoreCase("enclosure")) {
                if (media_url != null) {
                    // A case-sensitive substring test: photo.JPG is rejected, while a URL
                    // containing png anywhere, such as ?fmt=png, is accepted.
                    if (media_url.contains("jpg") || media_url.contains("jpeg") || media_url.contains("png") || media_url.contains("bmp"))
                        mItem.put("image", media_url);
                    media_url = null;
                }
            } else if (localName.equalsIgnoreCase("thumbnail")) {

                if (media_url != null) {
                    if (media_url.contains("jpg") || media_url.contains("jpeg") || media_url.contains("png") || media_url.contains("bmp"))
                        mItem.put("image", media_url);
                    media_url = null;
                }
            } else if (localName.equalsIgnoreCase("description") || localName.equalsIgnoreCase("summary") || localName.equalsIgnoreCase("content")) {

                String desc = builder.toString().trim(); // Desc HTML complète
                Document doc = Jsoup.parse(desc, mEncoding);
                String img_value = null;
                boolean hasImage = true;

                // An image already set earlier in the item, by an enclosure, a thumbnail or a
                // previous description element, wins over anything found in this HTML.
                if (mItem.get("image") == null || mItem.get("image").equals("")) {
                    hasImage = false;
                } else {
                    img_value = mItem.get("image");
                }
                if (!hasImage && desc.contains("http://www.reddit.com")) {
                    // For descriptions containing the reddit address, take the href of anchors
                    // whose text contains [link].
                    Elements link = doc.select("a:contains([link])");
                    img_value = link.attr("href");
                }
                if (img_value == null || img_value.equals("")) {
                    // Otherwise take the src of the first img whose src contains .png, .jpg or
                    // .jpeg in any case; attr gives an empty string when nothing matches.
                    Elements imgs = doc.select("img[src~=(?i)\\.(png|jpe?g)]");
                    img_value = imgs.attr("src");
                }

                if (img_value != null) {

                    if (img_value.contains("http://i.ytimg.com")) {
                        img_value = img_value.replace("/default.jpg", "/0.jpg");
                        try {
                            URI netUrl = new URI(img_value);
                            String domain = netUrl.getHost();

                            // A URI without a host is treated as a path and prefixed with
                            // main_link.
                            if (domain == null) {
                                img_value = main_link + img_value;
                            }

                        } catch (URISyntaxException e) {

                            e.printStackTrace();
                        }
                    }

                    mItem.put("image", img_value);
                } else {
                    mItem.put("image", "");
                }

                // An ending media:content element also reaches this branch through its local name
                // content, so its start-tag URL is stored as media.
                if (name.equalsIgnoreCase("media:content")) {
                    mItem.put("media", media_content);
                    media_content = null;
                }


                String clean_desc = desc;

                if (clean_desc != null && !clean_desc.equals("")) {
                    String in_desc = mItem.get("description");
                    // Keeps the longest of description, summary and content as raw HTML: a
                    // 40-character summary then 300-character content leaves the content, and the
                    // reverse order does too.
                    if (in_desc == null || in_desc.length() < clean_desc.length()) {
                        mItem.put("description", clean_desc);
                    }
                }

                mItem.put("description_short", "");

            } else if (localName.equalsIgnoreCase("pubdate") || localName.equalsIgnoreCase("updated")) {

                String pubdate = builder.toString().trim();

                mItem.put("subtitle", "");

                mItem.put("pubdate", pubdate);

                // timestamp, in milliseconds as a string, is set only when DateParser returns a
                // date; pubdate keeps the raw text either way.
                Date odate = DateParser.parseDate(pubdate);
                if (odate != null)
                    mItem.put("timestamp", odate.getTime() + "");

            } else if (localName.equalsIgnoreCase("item") || localName.equalsIgnoreCase("entry")) {

                mItem.put("readed", "no");
                mItem.put("maintitle", feedTitle);

				/* Au cas où aucune date n'est donnée dans le flux */
                if (mItem.get("pubdate") == null) {
                    mItem.put("pubdate", "");
                }

				/* Elimination d'items vides */
                String title = mItem.get("title");

                // Only titled items are added and counted in feedCounter.
                if (title != null && title.length() > 0) {
                    mArticles.add(mItem); // ajout d'item
                    feedCounter++; // compteur d'item à ajouter
                    if (feedCounter > maxFeed) {
                    }
                }
            }
            // Clearing after each end tag inside items stops text from one child leaking into the
            // next.
            builder.setLength(0);
        }

    }

    /**
     * Lecture des données
     */
    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        this.builder.append(ch, start, length);
    }

    /**
     * @param text
     * @return Le texte sans balises HTML ni entités.
     */
    private String removeHtmlTag(String text) {
        // Strips tags and entities with non-greedy regexes; for example "a&amp;b" becomes "ab".
        String text_nohtml = text.replaceAll("\\<.*?>", "").replaceAll(
                "\\&.*?;", "");
        return text_nohtml;

    }

}
