package com.talromex.kuqi.controller.model;

/**
 * 评论: an element of GetCommentResponse; no field of it is read.
 */
public class Comment {
}
