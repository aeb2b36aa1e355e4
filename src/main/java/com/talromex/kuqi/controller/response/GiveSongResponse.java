/*
 * No members of its own; instances hold only BaseResponse state.
 */
package com.talromex.kuqi.controller.response;

public class GiveSongResponse extends BaseResponse {

}
