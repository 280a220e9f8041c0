package com.telrarel.www.queskrandroidapp;

//**************************
//**************************
//Question Feed Events
//**************************
//**************************
//Question Feed Update Request
//Event carrying no data; subscribers tell it apart by its type
public class TelrarelEventUpdateQuestion {
}
