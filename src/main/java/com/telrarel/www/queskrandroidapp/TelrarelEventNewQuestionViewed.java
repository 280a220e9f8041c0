package com.telrarel.www.queskrandroidapp;

//New Question Viewed
//Event carrying no data; subscribers tell it apart by its type
public class TelrarelEventNewQuestionViewed
{
}
