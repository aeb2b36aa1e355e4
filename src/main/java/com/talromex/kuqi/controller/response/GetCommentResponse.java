/*
 * Extends BaseResponse with one list of Comment objects behind a plain getter and setter.
 */
package com.talromex.kuqi.controller.response;

import com.talromex.kuqi.controller.model.Comment;

import java.util.ArrayList;

public class GetCommentResponse extends BaseResponse {
	/**
	 * Stays null until the setter runs; nothing here creates an empty list.
	 */
	private ArrayList<Comment> commentObjList;

	public ArrayList<Comment> getCommentObjList() {
		return commentObjList;
	}

	/**
	 * Stores the caller's list itself, so later edits to it show through the getter.
	 */
	public void setCommentObjList(ArrayList<Comment> commentObjList) {
		this.commentObjList = commentObjList;
	}

}
