package com.telrarel.www.queskrandroidapp;

//Groups List Update Request
//Event carrying no data; subscribers tell it apart by its type
public class TelrarelEventUpdateGroupList {
}
