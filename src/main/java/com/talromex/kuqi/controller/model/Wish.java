package com.talromex.kuqi.controller.model;

/**
 * 祝福语: an element of GetWishByTypeResponse; no field of it is read.
 */
public class Wish {
}
