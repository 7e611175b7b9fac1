/*
 * Builds a DIDL-Lite XML string that describes one media location, for use as item metadata.
 * buildDidl guesses a MIME type from the location's extension and, for audio or video, reads
 * duration, title and track flags with MediaMetadataRetriever. It then hands the type to
 * buildEntry, which fills a DidlItem and serializes it through toXml or toXmlWithDuration. Both
 * serializers share writeHeader for the root element. Any unsupported type, unknown extension or
 * failure yields the string "0" instead of XML.
 */
package com.torvonix.mediacast.dlna.media;

import android.media.MediaMetadataRetriever;
import android.util.Xml;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.xmlpull.v1.XmlSerializer;

import com.torvonix.mediacast.dlna.device.DidlItem;

public final class DidlBuilder {

    /**
     * Type codes passed from buildDidl to buildEntry; buildEntry treats any value other than audio
     * or video as an image.
     */
    public static int TYPE_AUDIO = 1;
    public static int TYPE_VIDEO = 2;
    public static int TYPE_IMAGE = 3;

    /**
     * Prepares the duration for passing it in res=node.
     *
     * @param duration in miliseconds
     * @return formatted duration as String
     */
    private static String formatDuration(int duration) {
        // Integer division truncates, so 3725000 ms becomes 3725 s, then 62 min and 5 s, then 1 h
        // and 2 min, giving "1:02:05".
        long seconds = duration / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        long hours = minutes / 60;
        minutes = minutes % 60;
        // Seconds and minutes are padded to two digits, but hours are not, so 36000000 ms gives
        // "10:00:00" and 0 gives "0:00:00".
        String sSeconds = (((seconds >= 0) && (seconds < 10)) ? "0"	+ seconds : "" + seconds);
        String sMinutes = (((minutes >= 0) && (minutes < 10)) ? "0"	+ minutes : "" + minutes);
        return hours + ":" + sMinutes + ":" + sSeconds;
    }

    /**
     * Builds the DIDL-Lite metadata for a single media item of the given type.
     * @param type one of TYPE_AUDIO, TYPE_VIDEO or TYPE_IMAGE
     * @param media metadata source for audio and video, unused for images
     * @param src location of the media
     * @return the DIDL-Lite xml
     */
    private static String buildEntry(int type, MediaMetadataRetriever media, String src) {
        DidlItem item = new DidlItem();
        String didl_str;
        item.setSource(src);



        // Only audio and video get a duration and a res element; every other type code takes the
        // image branch.
        if (type == TYPE_AUDIO || type == TYPE_VIDEO) {

            String playerType = "object.item.audioItem";
            if(type == TYPE_AUDIO)
                playerType = "object.item.audioItem";
            else if (type == TYPE_VIDEO)
                playerType = "object.item.videoItem";

            item.upnpClass = playerType;
            // If the file has no duration metadata, parseInt receives null and throws, and
            // buildDidl's catch turns that into the result "0".
            String durStr = formatDuration(Integer.parseInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            if (playerType.equals("object.item.audioItem")) {
                String title = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                // A missing title becomes an empty dc:title element rather than an omitted one.
                if(title == null)
                    title = "";
                item.setTitle(title);
            }

            didl_str = toXmlWithDuration(item, durStr == null ? "00:00:00" : durStr);
        } else {
            // Image items carry no metadata source, which is why buildDidl passes null for the
            // retriever.
            item.upnpClass = "object.item.imageItem";

            didl_str = toXml(item);

        }
        return didl_str;
    }

    private static String toXml(DidlItem item) {


        XmlSerializer serializer = null;
        StringWriter writer = null;
        try 
        {
            serializer = Xml.newSerializer();
            writer = new StringWriter();

            serializer.setOutput(writer);

            // writeHeader only opens the root tag, so the explicit DIDL-Lite endTag below must
            // stay paired with it.
            writeHeader(serializer);

                serializer.startTag("", "item");
                    serializer.startTag("", "upnp:class");
                    serializer.text(item.upnpClass);
                    serializer.endTag("", "upnp:class");

                serializer.endTag("", "item");
            serializer.endTag("", "DIDL-Lite"); 
            serializer.endDocument();


        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Serializer errors are printed and swallowed, so a partly written document can be
        // returned.
        return writer.toString();


    }

    /**
     * this method is used to create xml for the audio and video
     * @param dur is duration of the media in string
     */
    private static String toXmlWithDuration(DidlItem item, String dur) {



        XmlSerializer serializer = null;
        StringWriter writer = null;
        try 
        {
            serializer = Xml.newSerializer();
            writer = new StringWriter();

            serializer.setOutput(writer);

            writeHeader(serializer);

                serializer.startTag("", "item");
                    serializer.startTag("", "upnp:class");
                    serializer.text(item.upnpClass);
                    serializer.endTag("", "upnp:class");
                    // The title element is written only for audio items, matching buildEntry,
                    // which sets a title only for audio.
                    if(item.upnpClass.equals("object.item.audioItem")){
                        serializer.startTag("","dc:title");
                        serializer.text(item.title);
                        serializer.endTag("","dc:title");

                    }

                    // The duration from formatDuration goes in an attribute, and the item's
                    // resource URI is the element text.
                    serializer.startTag("","res");
                    serializer.attribute("","duration",dur);
                    serializer.text(item.res.uri);
                    serializer.endTag("","res");

                serializer.endTag("", "item");
            serializer.endTag("", "DIDL-Lite"); 
            serializer.endDocument();

        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();


    }



    public static String buildDidl(String src) {
        // "0" is the failure marker returned whenever no entry is built.
        String didl_str = "0";

        String extension = MimeTypeMap.getFileExtensionFromUrl(src);
        String type = null;
        // When getFileExtensionFromUrl finds nothing, the fallback takes the text after the last
        // dot. With no dot, lastIndexOf gives -1 and the whole string is used.
        extension = extension.toLowerCase();
        if(!extension.isEmpty()){
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        else{


            int index = src.lastIndexOf(".");

            extension = src.substring(index+1);
            extension = extension.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);

        }

        if (type != null) {
            try {
                // Ogg files count as audio/video here and are probed for their tracks.
                if (type.startsWith("audio")
                        || type.startsWith("video")
                        || type.equals("application/ogg")) {
                    MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                    try {
                    metadata.setDataSource(src);
                    String hasAudio = metadata
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                    String isVideo = metadata
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

                    // Audio is chosen only when the video flag is absent. A video flag of "yes"
                    // picks video. Any other combination leaves "0".
                    if (hasAudio != null && hasAudio.equals("yes")
                            && isVideo == null) {
                        didl_str = buildEntry(TYPE_AUDIO, metadata, src);
                    } else if (isVideo != null && isVideo.equals("yes")) {
                        didl_str = buildEntry(TYPE_VIDEO, metadata, src);
                    }

                    } finally {
                        // The retriever is released in finally, so it is freed even when
                        // buildEntry throws.
                        metadata.release();
                    }
                } else if (type.startsWith("image")) {
                    String urlParsed = src.replace("//", "");
                    String ipBase = null;
                    if (urlParsed != null) {
                        int index = urlParsed.indexOf("/");
                        ipBase = urlParsed
                                .substring(index, urlParsed.length());

                        // The image entry is built from the original src, not from the stripped
                        // URL computed above.
                        didl_str = buildEntry(TYPE_IMAGE, null, src);

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                didl_str = "0";
            }
        }
        return didl_str;
    }

	private static void writeHeader(XmlSerializer serializer) {
	    try {
		    // Only the root start tag and its namespace declarations are written. startDocument is
		    // never called, so the output has no XML declaration.
		    serializer.startTag("", "DIDL-Lite");
				serializer.attribute("", "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
				serializer.attribute("", "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
				serializer.attribute("", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
				serializer.attribute("", "xmlns:dlna",
						"urn:schemas-dlna-org:metadata-1-0/");
				serializer.attribute("", "xmlns:sec", "http://www.sec.co.kr/");
				serializer.attribute("", "xmlns:pv", "http://www.pv.com/pvns/");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}



}
