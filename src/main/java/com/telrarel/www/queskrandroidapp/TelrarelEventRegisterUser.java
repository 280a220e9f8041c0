package com.telrarel.www.queskrandroidapp;

//Register User
//Event carrying no data; subscribers tell it apart by its type
public class TelrarelEventRegisterUser {
}
