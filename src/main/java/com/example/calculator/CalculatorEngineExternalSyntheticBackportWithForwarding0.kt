package com.example.calculator
