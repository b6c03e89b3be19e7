package com.drateno.sns.sina.entity;

/**
 * Gson target for the reply of statuses/update.json and statuses/upload.json; no field is read.
 */
public class SinaWeiboStatus
{
}
