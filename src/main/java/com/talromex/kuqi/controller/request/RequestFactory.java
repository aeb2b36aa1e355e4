/*
 * Builds the signed request objects, plus one JSON string and one URL, that the client sends for
 * each server command. Nearly every factory method follows the same sequence. It takes a command
 * name, creates a timestamp, derives a serial id from that timestamp, and computes verifyData from
 * the command, timestamp and serial id through VerifyDataUtils. It then copies these values and
 * the caller's arguments onto a fresh request. The command string passed to getVerifyData is the
 * same one later set on the request, so the signature always belongs to the command the request
 * carries; password arguments are turned into hex MD5 digests before they are stored.
 */
package com.talromex.kuqi.controller.request;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.VerifyDataUtils;

import java.net.URLEncoder;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Holds only static methods and two constants, so no state carries over between calls; each call
 * returns a newly built object that the caller owns.
 */
public class RequestFactory {
    /**
     * Sender name placed on every request, whether through a setter, initRequest, the DSMP JSON
     * text or the image URL query.
     */
    public static final String SENDER = "MP_SENDER_MOBILEAPP";
    public static final String KEY = "MP_KEY_MOBILEAPP";

    /**
     * 添加评论
     * @param commentContent
     * @return
     * @throws Exception 
     */
    public static Request produceAddCommentRequest(String sessionId,String commentContent) throws Exception {
        // The session id and comment text are copied onto the request unchanged; this method
        // checks neither of them for null or empty values.
        AddCommentRequest request = new AddCommentRequest();

        String command = MPCommand.MP_COMMAND_ADD_COMMENT;

        // The timestamp has to be created first, because createSerialId takes it as input and both
        // values then feed getVerifyData.
        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        // getVerifyData receives only the command, timestamp and serial id, so request fields such
        // as the session id or the comment text are not among its inputs.
        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setCommentContent(commentContent);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * 获取dsmp
     * @param phoneNumber
     * @return
     * @throws Exception
     */
    public static String produceDSMPRequest(String phoneNumber) throws Exception {
        // Produces a JSON text instead of a Request object, so the field names, their quoting and
        // their order are fixed entirely by the appends below.
        String sender = SENDER;

        // The command is written as a literal here, and that same variable goes into both the
        // signature and the JSON, so the two always agree.
        String command = "MP_COMMAND_DSMP";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        // escape the phone so it cannot break out of the JSON string
        String escapedPhone = String.valueOf(phoneNumber).replace("\\", "\\\\").replace("\"", "\\\"");

        // Backslashes are doubled before quotes are escaped, so the backslashes added in front of
        // quotes are not doubled a second time; for example 12"3 becomes 12\"3 and 1\2 becomes
        // 1\\2. A null phone turns into the four letters null through String.valueOf.
        StringBuilder request = new StringBuilder();
        // The fields appear in the order sender, command, userPhone, timestamp, serialId,
        // verifyData, each as a quoted string value inside one object with no whitespace between
        // the fields.
        request.append("{\"sender\":\"").append(sender).append("\",\"command\":\"")
                .append(command).append("\",\"userPhone\":\"").append(escapedPhone)
                .append("\",\"timestamp\":\"").append(timestamp).append("\",\"serialId\":\"")
                .append(serialId).append("\",\"verifyData\":\"").append(verifyData).append("\"}");
        return request.toString();
    }

    /**
     * Besides the five signing fields, this request carries only the session id. That id is set on
     * the request but is not passed to getVerifyData.
     */
    public static Request produceDestroyRequest(String sessionId) throws Exception {
        DestroyRequest request = new DestroyRequest();

        String command = MPCommand.MP_COMMAND_DESTROY;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);
        return request;
    }

    /**
     * The command is given as a literal rather than an MPCommand constant. Whatever the string is,
     * the same variable must reach both getVerifyData and setCommand, or the signature would
     * describe a different command.
     */
    public static Request produceDownloadRingRequest(String sessionId,String ringId) throws Exception {
        DownloadRingRequest request = new DownloadRingRequest();

        String sender = SENDER;

        String command = "MP_COMMAND_DOWNLOAD_RING";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(sender);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setRingId(ringId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * 下载歌曲
     * @param sessionId
     * @param songId
     * @return
     * @throws Exception
     */
    public static Request produceDownloadSongRequest(String sessionId,String songId) throws Exception {
        // Follows the same steps as produceDownloadRingRequest and differs only in the command
        // literal and in storing a song id instead of a ring id.
        DownloadSongRequest request = new DownloadSongRequest();

        String sender = SENDER;

        String command = "MP_COMMAND_DOWNLOAD_SONG";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(sender);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setSongId(songId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * 获取广告
     * @param language
     * @return
     * @throws Exception
     */
    public static Request produceGetAdvertRequest(int language) throws Exception {
        // Needs no session id. The language code is copied as given, with no range check in this
        // method.
        GetAdvertRequest request = new GetAdvertRequest();

        String command = MPCommand.MP_COMMAND_GET_ADVERT;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);

        // The setters run in a different order than in the other methods, which has no effect
        // because all three values were already computed above.
        request.setSerialId(serialId);
        request.setTimestamp(timestamp);
        request.setVerifyData(verifyData);

        request.setLanguage(language);

        return request;
    }

    public static Request produceGetAllLanInfoRequest(String songId) throws Exception {
        // Looks a song up by its id alone, without a session id, and signs the request the same
        // way as the other lookups.
        GetAllLanInfoRequest request = new GetAllLanInfoRequest();

        String command = MPCommand.MP_COMMAND_GET_ALL_LANINFO;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSongId(songId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 获取评论
     * @return
     * @throws Exception
     */
    public static Request produceGetCommentRequest(String sessionId) throws Exception {
        // Only the session id selects the comments. No language or paging fields are set, unlike
        // the singer and song list requests.
        GetCommentRequest request = new GetCommentRequest();

        String command = MPCommand.MP_COMMAND_GET_COMMENT;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 根据歌手类型查询歌手
     * @param language
     * @param sitId
     * @param orderType
     * @param returnCount
     * @param beginNo
     * @return
     * @throws Exception 
     */
    public static Request produceGetSingerByTypeRequest(int language,
            String sitId,
            int orderType ,
            int returnCount ,
            int beginNo ) throws Exception {
        // Paging is given by beginNo together with returnCount, and orderType sits next to them.
        // All three are copied unchanged, with no defaults filled in and no bounds or sign checks.
        GetSingerByTypeRequest request = new GetSingerByTypeRequest();

        String command = MPCommand.MP_COMMAND_GET_SINGER_BY_TYPE;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setLanguage(language);
        request.setSitId(sitId);
        request.setOrderType(orderType);
        request.setReturnCount(returnCount);
        request.setBeginNo(beginNo);
        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 查询歌手
     * @param language
     * @param stId
     * @param returnCount
     * @param beginNo
     * @return
     * @throws Exception
     */
    public static Request produceGetSingerRequest(
            int language,
            String stId,
            int returnCount ,
            int beginNo ) throws Exception {
        // Has the same paging pair as the singer-by-type request but no orderType. The type id is
        // stored through setStId here, while the other singer requests use setSitId.
        GetSingerRequest request = new GetSingerRequest();

        String command = MPCommand.MP_COMMAND_GET_SINGER;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setLanguage(language);
        request.setStId(stId);
        request.setReturnCount(returnCount);
        request.setBeginNo(beginNo);
        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     *歌手类型查询
     * @param language
     * @param sitId
     * @return
     * @throws Exception
     */
    public static Request produceGetSingerTypeRequest(int language,String sitId) throws Exception {
        // Carries only the language and sitId alongside the signing fields, so this request has no
        // paging or ordering fields.
        GetSingerTypeRequest request = new GetSingerTypeRequest();

        String command = MPCommand.MP_COMMAND_GET_SINGER_TYPE;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setLanguage(language);
        request.setSitId(sitId);
        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 根据歌手ID查询歌曲
     * @param language
     * @param singerId
     * @param orderType
     * @param returnCount
     * @param beginNo
     * @return
     * @throws Exception
     */
    public static Request produceGetSongBySingerRequest(
            int language,
            String singerId,
            int orderType ,
            int returnCount ,
            int beginNo ) throws Exception {
        // Selects songs by singerId. The orderType, returnCount and beginNo values are copied
        // exactly as passed.
        GetSongBySingerRequest request = new GetSongBySingerRequest();

        String command = MPCommand.MP_COMMAND_GET_SONG_BY_SINGER;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setLanguage(language);
        request.setSingerId(singerId);
        request.setOrderType(orderType);
        request.setReturnCount(returnCount);
        request.setBeginNo(beginNo);
        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 根据排行榜ID查询歌曲
     * @param language
     * @param tslistId
     * @param returnCount
     * @param beginNo
     * @return
     * @throws Exception
     */
    public static Request produceGetSongByTopSongListRequest(
            int language,
            String tslistId,
            int returnCount ,
            int beginNo ) throws Exception {
        // Top-list songs are selected by tslistId and paged with returnCount and beginNo, but
        // unlike the singer and type queries no orderType is set.
        GetSongByTopSongListRequest request = new GetSongByTopSongListRequest();

        String command = MPCommand.MP_COMMAND_GET_SONG_BY_TOPSONGLIST;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setLanguage(language);
        request.setTslistId(tslistId);
        request.setReturnCount(returnCount);
        request.setBeginNo(beginNo);            
        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 根据歌曲类型查询歌曲
     * @param language
     * @param stId
     * @param orderType
     * @param returnCount
     * @param beginNo
     * @return
     * @throws Exception
     */
    public static Request produceGetSongByTypeRequest(
            int language,
            String stId,
            int orderType ,
            int returnCount ,
            int beginNo ) throws Exception {
        // Has the same shape as produceGetSongBySingerRequest, but the songs are selected by the
        // song type id stId instead of a singer id.
        GetSongByTypeRequest request = new GetSongByTypeRequest();

        String command = MPCommand.MP_COMMAND_GET_SONG_BY_TYPE;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setLanguage(language);
        request.setStId(stId);
        request.setOrderType(orderType);
        request.setReturnCount(returnCount);
        request.setBeginNo(beginNo);
        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 查询歌曲图标
     * @param sessionId
     * @param type
     * @param id
     * @return
     * @throws Exception
     */
    public static String produceGetSongLogoUrl(String sessionId,int type,String id) throws Exception {
        // Unlike the other methods, this returns a complete GET URL built from
        // TaskController.SERVER_ADDRESS and query parameters rather than a Request object.
        String command = MPCommand.MP_COMMAND_GET_IMG;

        // No timestamp is created here. The value used when signing is the same one sent as the
        // timestamp query parameter.
        String timestamp = "";

        // The caller's id takes the place of a generated serial id, so createSerialId is not
        // called for this URL.
        String serialId = id;

        // verifyData is URL-encoded as UTF-8 because it goes into the query string. Characters
        // other than letters, digits and . - * _ become percent escapes, and a space becomes +.
        String verifyData = URLEncoder.encode(VerifyDataUtils.getVerifyData(command, timestamp, serialId),"utf-8");

        // the id goes into the query string, so it is URL-encoded there
        String encodedId = URLEncoder.encode(String.valueOf(id), "utf-8");

        // Both the id and serialId parameters carry the encoded id; for example, an id of a b is
        // sent as a+b in both places. The type value is appended as a plain decimal number, such
        // as 2.
        String request = TaskController.SERVER_ADDRESS + "?sender=" + SENDER+ "&command=" + command +
        		"&type=" + type+ "&id=" +encodedId+ "&timestamp=" +timestamp+ "&serialId=" + encodedId+  "&verifyData=" + verifyData ;

        return request ;
    }

    /**
     * 根据用户歌单ID查询歌曲
     * @param sessionId
     * @param language
     * @param uslistId
     * @return
     * @throws Exception
     */
    public static Request produceGetSongByUserSongListRequest(String sessionId,int language,
            String uslistId) throws Exception {
        // Requires a session id and a uslistId together with the language. No paging fields are
        // set on this request.
        GetSongByUserSongListRequest request = new GetSongByUserSongListRequest();

        String command = MPCommand.MP_COMMAND_GET_SONG_BY_USERSONGLIST;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setLanguage(language);
        request.setUslistId(uslistId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * Fills the five shared fields of any BaseRequest in place. It derives them in the same order
     * as the inline methods: the timestamp, then the serial id from it, then verifyData from cmd,
     * the timestamp and the serial id. Every setter runs only after all three values exist, so an
     * exception from VerifyDataUtils leaves the request untouched. The caller keeps ownership and
     * adds its own fields afterwards.
     */
    private static void initRequest(BaseRequest request,String cmd) throws Exception{
         String timestamp = VerifyDataUtils.createTimestamp();

         String serialId = VerifyDataUtils.createSerialId(timestamp);
         String verifyData = VerifyDataUtils.getVerifyData(cmd, timestamp, serialId);
         request.setSender(SENDER);
         request.setTimestamp(timestamp);
         request.setSerialId(serialId);
         request.setVerifyData(verifyData);
         request.setCommand(cmd);
    }
    
    /**
     * 获取电台类型
     * @throws Exception 
     */
    
    public static Request produceGetRadioTypeRequest(int language,String radioId) throws Exception{
    	GetRadioTypeRequest request = new GetRadioTypeRequest();
    	// The command constant is passed to initRequest, which uses it for both signing and
    	// setCommand, so the two can never differ in these helper-based methods.
    	initRequest(request, MPCommand.MP_COMMAND_GET_RADIO_TYPE);
    	// The language and radioId are set after signing. Because verifyData takes only the
    	// command, timestamp and serial id, the signature does not depend on them.
    	request.setLanguage(language);
    	request.setRadioId(radioId);
    	return request;
    }
    
    /**
     * 获取电台歌曲列表
     * @throws Exception 
     */
    
    public static Request produceGetSongByRadioRequest(int language,String radioId,int orderType,int returnCount,int beginNo) throws Exception{
    	GetSongByRadioRequest request = new  GetSongByRadioRequest();
    	// The same initRequest path as the radio type request, with this command constant signed
    	// and set on the request.
    	initRequest(request, MPCommand.COMMAND_GET_SONG_BY_RADIO_TYPE);
    	request.setLanguage(language);
    	request.setRadioId(radioId);
    	request.setOrderType(orderType);
    	// beginNo is set before returnCount here, the reverse of the inline methods; both values
    	// are copied unchanged.
    	request.setBeginNo(beginNo);
    	request.setReturnCount(returnCount);
    	return request;
    }
    
    /**
     * 获取歌曲类型
     * @throws Exception 
     */
    
    public static Request produceGetSongTypeRequest(int language,String stId) throws Exception{
    	GetSongTypeRequest request = new GetSongTypeRequest();
    	// Signing is again delegated to initRequest, and only language and stId are added
    	// afterwards.
    	initRequest(request, MPCommand.MP_COMMAND_GET_SONG_TYPE);
    	request.setLanguage(language);
    	request.setStId(stId);
    	return request;
    }
    
    /**
     * 获取排行榜类型
     * @throws Exception
     */
    
    public static Request produceGetTopSongListRequest(int language) throws Exception{
    	 // Built inline instead of through initRequest, yet it ends with the same five shared
    	 // fields plus the language.
    	 GetTopSongListRequest request = new GetTopSongListRequest();

         String command = MPCommand.MP_COMMAND_GET_TOPSONGLIST;

         String timestamp = VerifyDataUtils.createTimestamp();

         String serialId = VerifyDataUtils.createSerialId(timestamp);

         String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

         request.setSender(SENDER);
         request.setCommand(command);
         request.setLanguage(language);
         request.setTimestamp(timestamp);
         request.setSerialId(serialId);
         request.setVerifyData(verifyData);

         return request;
    }
    
    

    /**
     * 获取用户喜爱歌曲信息
     * @param language
     * @param sessionId
     * @return
     * @throws Exception 
     */
    public static Request produceGetUserFavoriteSongRequest(String sessionId,int language) throws Exception {
        // Needs the session id to identify the user; the language is copied as given and no paging
        // fields are set.
        GetUserFavoriteSongRequest request = new GetUserFavoriteSongRequest();

        String command = MPCommand.MP_COMMAND_GET_USER_FAVORITE_SONG;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setLanguage(language);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    

    /**
     * 获取用户信息
     * @param sessionId
     * @return
     * @throws Exception
     */
    public static Request produceGetUserInfoRequest(String sessionId) throws Exception {
        // Carries only the session id beyond the signing fields, and is built the same way as
        // produceGetCommentRequest.
        GetUserInfoRequest request = new GetUserInfoRequest();

        String command = MPCommand.MP_COMMAND_GET_USER_INFO;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);
        return request;
    }
    
    /**
     * 获取用户歌单列表
     * @param sessionId
     * @param language
     * @return
     * @throws Exception
     */
    public static Request produceGetUserSongListRequest(String sessionId,int language) throws Exception {
        GetUserSongListRequest request = new GetUserSongListRequest();

        // Another literal command, used for both signing and setCommand so they match.
        String command = "MP_COMMAND_GET_USERSONGLIST";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setLanguage(language);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * Selects wishes by wtId for the session and language given. Each value is stored exactly as
     * passed.
     */
    public static Request produceGetWishByTypeRequest(String sessionId,int language,String wtId) throws Exception {
        GetWishByTypeRequest request = new GetWishByTypeRequest();

        String command = MPCommand.MP_COMMAND_GET_WISH_BY_TYPE;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setLanguage(language);
        request.setWtId(wtId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 获取祝福类型
     * @param sessionId
     * @param language
     * @param wtId
     * @return
     * @throws Exception
     */
    public static Request produceGetWishTypeRequest(String sessionId,int language,String wtId) throws Exception {
        // Takes the same three arguments as produceGetWishByTypeRequest and differs only in the
        // request class and the command constant.
        GetWishTypeRequest request = new GetWishTypeRequest();

        String command = MPCommand.MP_COMMAND_GET_WISH_TYPE;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setLanguage(language);
        request.setWtId(wtId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 赠送彩铃
     * @param sessionId
     * @param receivePhone
     * @param ringId
     * @return
     * @throws Exception
     */
    public static Request produceGiveRingRequest(String sessionId,String receivePhone,String ringId) throws Exception {
        // Pairs the session id with the receiving phone number and the ring id. Neither the phone
        // nor the id is checked or reformatted here.
        GiveRingRequest request = new GiveRingRequest();

        String sender = SENDER;

        String command = "MP_COMMAND_GIVE_RING";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(sender);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setReceivePhone(receivePhone);
        request.setRingId(ringId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 赠送歌曲
     * @param sessionId
     * @param receivePhone
     * @param songId
     * @return
     * @throws Exception
     */
    public static Request produceGiveSongRequest(String sessionId,String receivePhone,String songId) throws Exception {
        // Same structure as produceGiveRingRequest, but with a song id and its own command
        // literal.
        GiveSongRequest request = new GiveSongRequest();

        String sender = SENDER;

        String command = "MP_COMMAND_GIVE_SONG";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(sender);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setReceivePhone(receivePhone);
        request.setSongId(songId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 获取歌曲歌词
     * @param sessionId
     * @param language
     * @param songId
     * @return
     * @throws Exception
     */
    public static Request produceListenSongLrcRequest(String sessionId,int language,String songId) throws Exception {
        // Asks for lyrics by songId under the given session id and language.
        ListenSongLrcRequest request = new ListenSongLrcRequest();

        String command = MPCommand.MP_COMMAND_LISTEN_SONG_LRC;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setLanguage(language);
        request.setSongId(songId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * 记录歌曲试听轨迹
     * @param userPhone
     * @param songId
     * @return
     * @throws Exception
     */
    public static Request produceListenSongRecordPostRequest(String userPhone,String songId) throws Exception {
        // Identifies the listener by userPhone instead of a session id, so it can be built before
        // any login.
        ListenSongRecordPostRequest request = new ListenSongRecordPostRequest();

        String command = MPCommand.MP_COMMAND_LISTEN_SONG_RECORD_POST;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setUserPhone(userPhone);
        request.setSongId(songId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 下载歌曲 或者试听歌曲
     * @param songId
     * @param isTry true 试听，false方式下载歌曲
     * @return
     * @throws Exception
     */
    public static Request produceListenSongRequest(String songId,boolean isTry) throws Exception {
        ListenSongRequest request = new ListenSongRequest();

        // isTry picks the command. true gives MP_COMMAND_LISTEN_SONG and false gives
        // MP_COMMAND_DOWNLOAD_SONG_FILE, and both cases use the same ListenSongRequest class.
        String command = isTry?"MP_COMMAND_LISTEN_SONG":"MP_COMMAND_DOWNLOAD_SONG_FILE";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        // Signing happens after the choice above, so verifyData always matches whichever of the
        // two commands was picked.
        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSongId(songId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * Builds a login request from the phone number and password. No session id is involved, since
     * none is passed.
     */
    public static Request produceLoginRequest(String userPhone,String password) throws Exception {
        LoginRequest request = new LoginRequest();

        String command = MPCommand.MP_COMMAND_LOGIN;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        // DigestUtils.md5 hashes the UTF-8 bytes of the password into 16 bytes, and Hex.encodeHex
        // turns them into 32 lowercase hex characters. Only that 32-character digest is set on the
        // request, never the plain password.
        String password16 = new String(Hex.encodeHex(DigestUtils.md5(password)));

        request.setSender(SENDER);
        request.setCommand(command);
        request.setUserPhone(userPhone);
        request.setPassword(password16);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * Carries the session id being ended plus the signing fields, and is built the same way as
     * produceGetUserInfoRequest.
     */
    public static Request produceLogoutRequest(String sessionId) throws Exception {
        LogoutRequest request = new LogoutRequest();

        String command = MPCommand.MP_COMMAND_LOGOUT;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * Copies sex as an int and email as text without validating either value; the session id
     * selects the user.
     */
    public static Request produceModifyUserInfoRequest(String sessionId,int sex,String email) throws Exception {
        ModifyUserInfoRequest request = new ModifyUserInfoRequest();

        String command = MPCommand.MP_COMMAND_MODIFY_USER_INFO;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);

        request.setSessionId(sessionId);
        request.setSex(sex);
        request.setEmail(email);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * 修改用户密码
     * @param sessionId
     * @param passwordBf
     * @param passwordAf
     * @return
     * @throws Exception
     */
    public static Request produceModifyUserPasswdRequest(String sessionId,String passwordBf,String passwordAf) throws Exception {
        ModifyUserPasswdRequest request = new ModifyUserPasswdRequest();

        String command = MPCommand.MP_COMMAND_MODIFY_USER_PASSWD;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        // The old and new passwords each go through the same MD5-then-hex step as in login, so the
        // request carries two 32-character digests and neither plain password.
        String passwordBf16 = new String(Hex.encodeHex(DigestUtils.md5(passwordBf)));

        String passwordAf16 = new String(Hex.encodeHex(DigestUtils.md5(passwordAf)));

        request.setSender(SENDER);
        request.setCommand(command);
      
        request.setSessionId(sessionId);
        request.setPasswordBf(passwordBf16);
        request.setPasswordAf(passwordAf16);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    
    /**
     * 喜爱歌曲操作
     * @param sessionId
     * @param songId
     * @param oprType
     * @return
     * @throws Exception
     */
    public static Request produceOprUserFavoriteSongRequest(String sessionId,String songId,int oprType) throws Exception {
        // oprType is an int copied as given, so this one request shape serves every favourite
        // operation the caller selects.
        OprUserFavoriteSongRequest request = new OprUserFavoriteSongRequest();

        String command = MPCommand.MP_COMMAND_OPR_USER_FAVORITE_SONG;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setSongId(songId);
        request.setOprType(oprType);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 订购
     * @param sessionId
     * @return
     * @throws Exception
     */
    public static Request produceOrderRequest(String sessionId) throws Exception {
        // Carries only the session id besides the signing fields. The command is written as a
        // literal, as in the other ring and song delivery requests.
        OrderRequest request = new OrderRequest();

        String sender = SENDER;

        String command = "MP_COMMAND_ORDER";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(sender);
        request.setCommand(command);
        request.setSessionId(sessionId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 用户注册
     * @param builder
     * @return
     * @throws Exception 
     */
    public static Request produceRegisterRequest(RegisterRequest.Builder builder) throws Exception {
       // Delegates entirely to the builder. No timestamp, serial id, verifyData or password
       // hashing happens in this method, and whatever build() returns is passed back as is.
       return builder.build();
    }

    /**
     * 查询歌曲 歌手
     * @param language
     * @param key
     * @param mode
     * @param scope
     * @param orderType
     * @param returnCount
     * @param beginNo
     * @return
     * @throws Exception
     */
    public static Request produceSearchRequest(int language,
            String key,
            int mode,
            int scope,
            int orderType,
            int returnCount,
            int beginNo) throws Exception {
        // Carries the most query fields of any request here. The search key, mode, scope,
        // orderType and the beginNo and returnCount pair are all copied unchanged.
        SearchRequest request = new SearchRequest();

        String command = MPCommand.MP_COMMAND_SEARCH;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setLanguage(language);
        request.setKey(key);
        request.setMode(mode);
        request.setScope(scope);
        request.setOrderType(orderType);
        request.setReturnCount(returnCount);
        request.setBeginNo(beginNo);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * 发送歌曲
     * @param sessionId
     * @param receivePhone
     * @param songId
     * @param wishId
     * @param sendTiming
     * @return
     * @throws Exception 
     */
    public static Request produceSendSongRequest(String sessionId,
            String receivePhone,
            String songId,
            String wishId,
            String sendTiming) throws Exception {
        SendSongRequest request = new SendSongRequest();

        String sender = SENDER;
        // The sender is copied into a local before use, but it is the same SENDER constant as in
        // every other method.
        String command = "MP_COMMAND_SEND_SONG";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(sender);
        request.setCommand(command);

        // wishId and sendTiming are stored as strings exactly as passed; no parsing or format
        // check of the timing happens here.
        request.setSessionId(sessionId);
        request.setReceivePhone(receivePhone);
        request.setSongId(songId);
        request.setWishId(wishId);
        request.setSendTiming(sendTiming);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 发送验证码
     * @param targetType
     * @param receiver
     * @return
     * @throws Exception
     */
    public static Request produceSendValidCodeRequest(int targetType,String receiver) throws Exception {
        // Needs no session id. The targetType and receiver pair chosen here is the same pair that
        // produceValidValidCodeRequest carries later, along with the code.
        SendValidCodeRequest request = new SendValidCodeRequest();

        String command = MPCommand.MP_COMMAND_SEND_VALIDCODE;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);
        request.setTargetType(targetType);
        request.setReceiver(receiver);
        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * Sets a ring by ringId for the session. setPlayType is an int copied as passed, with the
     * command given as a literal.
     */
    public static Request produceSetRingRequest(String sessionId,String ringId,int setPlayType) throws Exception {
        SetRingRequest request = new SetRingRequest();

        String sender = SENDER;

        String command = "MP_COMMAND_SET_RING";

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(sender);
        request.setCommand(command);
        request.setSessionId(sessionId);
        request.setRingId(ringId);
        request.setSetPlayType(setPlayType);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

    /**
     * Identifies the user by phone number, not by session id. The password is stored only as its
     * 32-character MD5 hex digest, the same as in login.
     */
    public static Request produceSetUserPasswdRequest(String userPhone,String password) throws Exception {
        SetUserPasswdRequest request = new SetUserPasswdRequest();

        String command = MPCommand.MP_COMMAND_SET_USER_PASSWD;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        String password16 = new String(Hex.encodeHex(DigestUtils.md5(password)));

        request.setSender(SENDER);
        request.setCommand(command);

        request.setUserPhone(userPhone);
        request.setPassword(password16);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * 分享歌曲
     * @param songId
     * @return
     * @throws Exception
     */
    public static Request produceSongShareSongRequest(String songId) throws Exception {
        // Shares a song by its id alone, with no session id or language set.
        SongShareSongRequest request = new SongShareSongRequest();

        String command = MPCommand.MP_COMMAND_SONG_SHARE_SONG;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command, timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);

        request.setSongId(songId);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }
    
    /**
     * Carries the received code together with the same targetType and receiver that were given to
     * produceSendValidCodeRequest. All three are copied unchanged.
     */
    public static Request produceValidValidCodeRequest(int targetType,String receiver,String code) throws Exception {
        ValidValidCodeRequest request = new ValidValidCodeRequest();

        String command = MPCommand.MP_COMMAND_VALID_VALIDCODE;

        String timestamp = VerifyDataUtils.createTimestamp();

        String serialId = VerifyDataUtils.createSerialId(timestamp);

        String verifyData = VerifyDataUtils.getVerifyData(command,timestamp, serialId);

        request.setSender(SENDER);
        request.setCommand(command);

        request.setTargetType(targetType);
        request.setReceiver(receiver);
        request.setCode(code);

        request.setTimestamp(timestamp);
        request.setSerialId(serialId);
        request.setVerifyData(verifyData);

        return request;
    }

}
