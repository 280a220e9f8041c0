package com.telrarel.www.queskrandroidapp;

//********************
//********************
//User Profile Events
//********************
//********************

//User Info Update Request
//Event carrying no data; subscribers tell it apart by its type
public class TelrarelEventUpdateUserInfo {
}
