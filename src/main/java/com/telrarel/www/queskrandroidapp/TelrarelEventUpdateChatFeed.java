package com.telrarel.www.queskrandroidapp;

//********************
//********************
//Chat Feed Events
//********************
//********************
//Chat Feed Update Request
//Event carrying no data; subscribers tell it apart by its type
public class TelrarelEventUpdateChatFeed {
}
