/*
 * Stand-in for the Umeng social SDK's SocializeEntity, which a share's listener receives.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
