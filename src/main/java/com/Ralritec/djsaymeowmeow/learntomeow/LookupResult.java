package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public class LookupResult {
}
