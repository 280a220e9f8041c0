package com.telrarel.www.queskrandroidapp;

//***************
//***************
//Feed Events
//***************
//***************
//Feed Update Request
//Event carrying no data; subscribers tell it apart by its type
public class TelrarelEventUpdateFeed {
}
